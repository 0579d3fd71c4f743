/*
 * Stand-in for the app's platform: one process on this machine that plays the signup host, the
 * verification service, the XMPP server and the file server, all answering from one shared
 * in-memory State. main() starts everything and blocks; start()/stop() serve in-process use.
 * Settings are system properties (see Config), e.g. -Dplatform.xmpp.port=15222.
 */
package platform;

import platform.xmpp.XmppServer;

import java.io.IOException;

public final class PlatformServer {
	private static State state;
	private static SignupServer signup;
	private static VerificationServer verification;
	private static XmppServer xmpp;
	private static FileServer files;
	private static WebServer web;
	private static java.util.Timer saver;

	private PlatformServer() {
	}

	public static synchronized State state() {
		return state;
	}

	public static synchronized XmppServer xmpp() {
		return xmpp;
	}

	public static synchronized void start() throws IOException {
		if (state != null) {
			return;
		}
		State s = new State(new Config());
		state = s;
		try {
			startPersistence(s);
			signup = new SignupServer(s);
			signup.start();
			verification = new VerificationServer(s);
			verification.start();
			xmpp = new XmppServer(s);
			xmpp.start();
			platform.sbc.SbcServer.restart(s, xmpp);
			files = new FileServer(s);
			files.start();
			web = new WebServer(s, files);
			web.start();
		} catch (IOException | RuntimeException e) {
			stop();
			throw e;
		}
	}

	public static synchronized void stop() {
		if (saver != null) {
			saver.cancel();
			save(state);
			saver = null;
		}
		if (web != null) {
			web.stop();
		}
		if (files != null) {
			files.stop();
		}
		if (xmpp != null) {
			xmpp.stop();
		}
		if (verification != null) {
			verification.stop();
		}
		if (signup != null) {
			signup.stop();
		}
		web = null;
		files = null;
		xmpp = null;
		verification = null;
		signup = null;
		state = null;
	}

	/** With platform.stateFile, the state is read at start and written whenever it changed. */
	private static void startPersistence(State s) throws IOException {
		if (s.config.stateFile.isEmpty()) {
			return;
		}
		lastSaved = null;
		java.nio.file.Path file = java.nio.file.Paths.get(s.config.stateFile);
		if (java.nio.file.Files.isRegularFile(file)) {
			s.restore(new String(java.nio.file.Files.readAllBytes(file), java.nio.charset.StandardCharsets.UTF_8));
			Http.log("platform", "state restored from " + file + " (" + s.users.size() + " users, " + s.groups.size() + " groups)");
		}
		saver = new java.util.Timer("state-saver", true);
		saver.schedule(new java.util.TimerTask() {
			@Override
			public void run() {
				save(s);
			}
		}, 2000, 2000);
	}

	private static String lastSaved;

	private static synchronized void save(State s) {
		if (s == null || s.config.stateFile.isEmpty()) {
			return;
		}
		try {
			String json = s.snapshot();
			if (!json.equals(lastSaved)) {
				java.nio.file.Path file = java.nio.file.Paths.get(s.config.stateFile);
				java.nio.file.Path tmp = java.nio.file.Paths.get(s.config.stateFile + ".tmp");
				java.nio.file.Files.write(tmp, json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
				java.nio.file.Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				lastSaved = json;
			}
		} catch (IOException | RuntimeException e) {
			Http.log("platform", "state not saved: " + e);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		Config c = state().config;
		Http.log("platform", "carrier " + c.carrier + "; signup " + c.signupBase() + ", verification " + c.verificationBase()
				+ " (codes: GET " + c.verificationBase() + "last-code?phone=+852...), xmpp " + c.publicHost + ":" + c.xmppPort
				+ ", files " + c.fileBase() + ", web APIs http://" + c.publicHost + ":" + c.webPort);
		Object forever = new Object();
		synchronized (forever) {
			while (true) {
				forever.wait();
			}
		}
	}
}
