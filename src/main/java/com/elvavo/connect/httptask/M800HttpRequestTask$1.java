package com.elvavo.connect.httptask;

import com.elvavo.type.ElvavoError;

/**
 * Runs the task synchronously on whatever thread runs it, then reports to the callback if there is
 * one.
 */
class M800HttpRequestTask$1 implements Runnable {
    M800HttpRequestTask task;
    Object params;
    M800HttpRequestTask.Callback callback;
    
    @Override
    public void run()
    {
      M800HttpRequestTask.HttpResult result = task.execute(params);
    
      if (callback == null) {
        return;
      }
      if (result.error == ElvavoError.NO_ERROR)
      {
        // NO_ERROR with null data means the server replied with an error body.
        if (result.data != null)
          callback.onSuccess(result.data);
        else
          callback.onError(result.errorCode, result.errorResponse);
      }
      else {
        // Local failures pass their ElvavoError code with no error body.
        callback.onError(result.error.getCode(), null);
      }
    }
  }
