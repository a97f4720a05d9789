package com.tencent.wns.client.logging;

import com.tencent.base.log.FileTracer;
import com.tencent.wns.log.BaseLogger;

public class WnsClientLogger  extends BaseLogger{
  
  public static WnsClientLogger instance = null;
  
  /**
   * Double-checked creation: the unsynchronized null test skips the lock once an instance exists,
   * and the second test inside the lock stops two threads that both saw null from each building a
   * logger.
   */
  private static WnsClientLogger getInstance(){
	  if(instance == null){
		  synchronized(WnsClientLogger.class){
			  if(instance == null){
				  instance = new WnsClientLogger();
			  }
		  }
	  }
	  return instance;
  }
  
  
  /* -------- 各等级日志的记录入口 -------- */
  public static final void verbose(String tag, String s) { getInstance().log(1, tag, s, null); }
  /**
   * Levels map to 1, 2, 4, 8 and 16; trace and info both log at 4, so they cannot be told apart by
   * level.
   */
  public static final void debug(String tag, String s) { getInstance().log(2, tag, s, null); }
  public static final void trace(String tag, String s) { getInstance().log(4, tag, s, null); }
  public static final void info(String tag, String s) { getInstance().log(4, tag, s, null); }
  public static final void warn(String tag, String s) { getInstance().log(8, tag, s, null); }
  public static final void warn(String tag, String s, Throwable throwable) { getInstance().log(8, tag, s, throwable); }
  public static final void error(String tag, String s) { getInstance().log(16, tag, s, null); }
  public static final void error(String tag, String s, Throwable throwable) { getInstance().log(16, tag, s, throwable); }

  /**
   * 初始化日志相关组件.
   */
 
  public WnsClientLogger() {
	// The FileTracer is built from the context that the superclass constructor sets up, so super()
	// must run first; the logger then registers itself as baseInstance and calls
	// onSharedPreferenceChanged with nulls before any log call reaches it.
	super();
	tracer = new FileTracer(context);
	baseInstance = this;
	onSharedPreferenceChanged(null, null);
  }
  
  
}
