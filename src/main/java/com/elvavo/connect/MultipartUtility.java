/*
 * Streams a multipart/form-data request body over an already-created HttpURLConnection and reads
 * back the server's reply. The constructor sets the headers and opens the output stream, so it
 * must run before anything is sent. addFilePart then writes one part's headers through the ASCII
 * writer and the file bytes straight to the underlying stream, and finish ends the body and waits
 * for the response. The writer and outputStream share one stream, so each switch between them is
 * preceded by a flush.
 */
package com.elvavo.connect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.UUID;

class MultipartUtility
{
	private String boundary;
	private HttpURLConnection connection;
	private PrintWriter writer;
	private OutputStream outputStream;
	
	MultipartUtility(HttpURLConnection upstreamConnection) throws IOException
	{
		// The random UUID serves as the boundary, which makes it unlikely to occur inside file
		// content; the same value must appear in the header and in every delimiter.
		this.boundary = UUID.randomUUID().toString();
		this.connection = upstreamConnection;
		
		// A non-positive chunk length asks HttpURLConnection for its default chunk size, so the
		// body is streamed without knowing its total length up front.
		connection.setChunkedStreamingMode(-1);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setRequestProperty("Connection", "keep-alive");
		
		outputStream = connection.getOutputStream();
		// Auto-flush applies only to println-style calls, so the append chains below depend on the
		// explicit flush calls.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, Charset.forName("US-ASCII")), true);
	}
	
	void addFilePart(String fieldName, String contentType, File file, ElvavoHttpUrlConnection.ProgressListener listener) throws IOException
	{
		String fileName = file.getName();
		long fileLength = file.length();
		
	    writer.append("--")
	    		.append(boundary)
	    		.append("\r\n");
	    
	    writer.append("Content-Disposition: form-data; name=\"")
	    		.append(fieldName)
	    		.append("\"; filename=\"")
	            .append(fileName)
	            .append("\"")
	            .append("\r\n");
	    
	    writer.append("Content-Type: ")
	    		.append(contentType)
	    		.append("\r\n");
	    
	    writer.append("Content-Transfer-Encoding: binary").append("\r\n"); 
	          
	    writer.append("\r\n");
	    // The part headers wait in the writer's buffer until this flush; without it the raw file
	    // bytes written to outputStream next would reach the wire before the headers.
	    writer.flush();
 
	    byte[] buffer = new byte[1024];
        int len;
        long writeSoFar = 0;
        long now;
        long lastProgressUpdate = 0;
        boolean cancelUpload = false;
        
        FileInputStream fileInputStream = new FileInputStream(file);
        try
        {
        while ((len = fileInputStream.read(buffer)) != -1)
        {
        	outputStream.write(buffer, 0, len);
            writeSoFar += len;
            
            if (listener != null)
            {
	            now = System.currentTimeMillis();
	            // Throttles callbacks. With a 500 ms interval, chunks arriving 100, 300 and 650 ms
	            // after the last report trigger a single call at 650. lastProgressUpdate starts at
	            // 0, so the first chunk normally reports.
	            if (now - lastProgressUpdate >= listener.getUpdateIntervalMillis())
	            {
	            	// When onProgress returns false the copy stops; the file is still closed in
	            	// the finally block, and the method then throws, leaving the body incomplete.
	            	if (!listener.onProgress(writeSoFar, fileLength))
	            	{
	            		cancelUpload = true;
	            		break;
	            	}
	            	
	            	lastProgressUpdate = now;
	            }
            }
            
            outputStream.flush();
        }
        
        outputStream.flush();
        }
        finally
        {
        	fileInputStream.close();
        }
 
        writer.flush();
        
        // Cancellation is signalled only after the input file is closed and the writer flushed.
        if (cancelUpload)
        	throw new IOException("Upload cancelled!");
	}

	/**
	 * Returns the response body with its line breaks removed, because readLine strips terminators
	 * and the lines are appended directly. Any status other than 200 throws, so 201 or 204 also
	 * count as failure.
	 */
	public String finish() throws IOException
	{
		StringBuilder result = new StringBuilder();
		
		// The CRLF ends the last part's data, and the boundary with two trailing dashes marks the
		// end of the whole body. Closing the writer closes the connection's output stream, so the
		// body is complete before the status is requested.
		writer.append("\r\n").flush();
        writer.append("--").append(boundary).append("--").append("\r\n");
        writer.close();
 
        // checks server's status code first
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK)
        {
        	BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
        	try
        	{
        	String line;
        	while ((line = reader.readLine()) != null)
        		result.append(line);
        	
        	}
        	finally
        	{
        		reader.close();
        	}
        }
        else
        	throw new IOException("Server returned non-OK status: " + status);
        
        return result.toString();
	}
}
