/*
 * Opens the device once when the class loads and keeps a pool of SESSIONNUM sessions. Each session
 * is guarded by a one-permit semaphore with the same index as its handle in
 * ZAYKJceGlobal.ZAYK_Session. A caller takes an index from either ZAYK_GetHsmSessionIndex
 * overload, uses that session, then returns the index through ZAYK_ReleaseHsmSessionByIndex. A
 * return of -1 means no index was taken. ZAYK_End closes all sessions and the device. The handle,
 * semaphores and session array are static and shared by all threads.
 */
package com.rentetia.socket;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.rentetia.debug.ZAYKLog;
import com.rentetia.mmk.ZAYKSDFLibrary;

import java.util.concurrent.Semaphore;

public class ZAYKSocketService {

	public static int forInit = 0;		//初始化函数是否被初始化过
	/**
	 * Set by ZAYK_Init after the device opens, and used for opening sessions and closing the
	 * device.
	 */
	public static Pointer pHandle;		//设备句柄
	/**
	 * One fair semaphore per session slot. Slots stay null until ZAYK_Init succeeds, and are reset
	 * to null when it fails partway.
	 */
	private static Semaphore SessionLock[] = new Semaphore[ZAYKJceGlobal.SESSIONNUM];

	/**
	 * Initialization failures are only logged here. Callers can check ZAYKJceGlobal.INITFLAG,
	 * which becomes 1 only after every session has opened.
	 */
	static
	{
		try
		{
			ZAYK_Init();
		}
		catch(Exception e)
		{
			ZAYKLog.JCE_LOG("----------------->>>> ZAYKSocketService.readConfig() => Error! "+e.getMessage(), 0);
		}
	}
	
	/**
	 * Math.random returns values in [0,1). The loop forces at least one draw, because m starts at
	 * 1. The result lies in 0..num-1; for example, num=100 and m=0.537 give 53.
	 */
	private static int ZAYK_Select(int num)
	{
		double m = 1;
		while(m == 1)
		{
			m = Math.random();
		}
		return (int)(num*m);
	}	

	//同步等待指定的sessionIndex
	public static int	ZAYK_GetHsmSessionIndex(int selectSessionNum)
	{
		ZAYKLog.JCE_LOG("===================>ZAYK_GetHsmSessionIndex Start",ZAYKJceGlobal.JCE_LOG_DEBUG);
		try
		{
			while (true)
			{
				// Retries with no pause until this exact slot frees up. An index out of range or a
				// null slot throws, and that exception becomes -1.
				if (!SessionLock[selectSessionNum].tryAcquire())
				{
					ZAYKLog.JCE_LOG("===================>ZAYK_GetHsmSessionIndex OK 111111111111111111111111",ZAYKJceGlobal.JCE_LOG_DEBUG);
				}
				else
				{
					ZAYKLog.JCE_LOG("===================>ZAYK_GetHsmSessionIndex OK selectSessionNum="+selectSessionNum,ZAYKJceGlobal.JCE_LOG_DEBUG);
					return selectSessionNum;
				}
			}
			
		}
		catch (Exception e) 
		{
			ZAYKLog.JCE_LOG("---------------------->ZAYK_GetHsmSessionIndex Exp="+e.getMessage(),ZAYKJceGlobal.JCE_LOG_DEBUG);
			ZAYKLog.JCE_LOG("---------------------->ZAYK_GetHsmSessionIndex No Hsm Is Selected",ZAYKJceGlobal.JCE_LOG_DEBUG);
			return -1;
		}
	}
	
	//没有同步的SessionIndex
	public static int	ZAYK_GetHsmSessionIndex()
	{
		ZAYKLog.JCE_LOG("===================>ZAYK_GetHsmSessionIndex Start",ZAYKJceGlobal.JCE_LOG_DEBUG);
		try 
		{
			int busyTries = 0;
			int selectSessionNum = ZAYK_Select(ZAYKJceGlobal.SESSIONNUM);
			while (true)
			{
				// The index advances before each try, so the first slot tried is the random start
				// plus one; a start of 99 tries slot 0 first.
				selectSessionNum = (selectSessionNum+1)%ZAYKJceGlobal.SESSIONNUM;  //模拟随机挑选Session
				if (!SessionLock[selectSessionNum].tryAcquire())
				{
					busyTries += 1;
					// After each full sweep of 100 failed tries, it sleeps 500 ms. An interrupt
					// during the sleep is caught and yields -1.
					if (busyTries%ZAYKJceGlobal.SESSIONNUM == 0)
					{
						ZAYKLog.JCE_LOG("---------------------->ZAYK_GetHsmSessionIndex  Selected begain Sleep",ZAYKJceGlobal.JCE_LOG_DEBUG);
						Thread.sleep(500);
					}
				}
				else
				{
					ZAYKLog.JCE_LOG("===================>ZAYK_GetHsmSessionIndex OK selectSessionNum="+selectSessionNum,ZAYKJceGlobal.JCE_LOG_DEBUG);
					return selectSessionNum;
				}
			}
		}
		catch (Exception e) 
		{
			ZAYKLog.JCE_LOG("---------------------->ZAYK_GetHsmSessionIndex Exp="+e.getMessage(),ZAYKJceGlobal.JCE_LOG_DEBUG);
			ZAYKLog.JCE_LOG("---------------------->ZAYK_GetHsmSessionIndex No Hsm Is Selected",ZAYKJceGlobal.JCE_LOG_DEBUG);
			return -1;
		}
	}
	
	/**
	 * Semaphore.release adds a permit whether or not one was taken, so only an index the caller
	 * acquired may be passed here. Otherwise two callers could hold the same session.
	 */
	public static synchronized void ZAYK_ReleaseHsmSessionByIndex(int sessionIndex)
	{
		ZAYKLog.JCE_LOG("=========================>ZAYK_ReleaseHsmSessionByIndex begain",ZAYKJceGlobal.JCE_LOG_DEBUG);
		try
		{
			ZAYKLog.JCE_LOG("=========================>ZAYK_ReleaseHsmSessionByIndex sessionIndex="+sessionIndex,ZAYKJceGlobal.JCE_LOG_DEBUG);
			SessionLock[sessionIndex].release();
		}
		catch(Exception e)
		{
			ZAYKLog.JCE_LOG("---------------------->ZAYK_ReleaseHsmSessionByIndex Exp="+e.getMessage(),ZAYKJceGlobal.JCE_LOG_DEBUG);
			ZAYKLog.JCE_LOG("---------------------->ZAYK_ReleaseHsmSessionByIndex sessionIndex="+sessionIndex,ZAYKJceGlobal.JCE_LOG_DEBUG);
		}
	}
	

	//初始化相应的配置
	public static synchronized void ZAYK_Init() throws Exception
	{
		int rv = 0;

		PointerByReference ppHandle = new PointerByReference(Pointer.NULL);  
        PointerByReference ppSessionHandle = new PointerByReference(Pointer.NULL);
        try
        {
        	rv = ZAYKSDFLibrary.SDF_OpenDevice(ppHandle); if (rv != 0){ZAYKLog.JCE_LOG("----------------->Initialize SwsdsLibrary.instance.SDF_OpenDevice errCode="+rv, 0); return;}
            pHandle = ppHandle.getValue();  
            ZAYKLog.JCE_LOG("ZAYKSocketService.ZAYK_Init()", 0);
            for(int i=0;i<ZAYKJceGlobal.SESSIONNUM;i++)
            {
            	// ppSessionHandle is reused on each pass, so its value must be stored in
            	// ZAYK_Session[i] before the next open overwrites it.
            	rv = ZAYKSDFLibrary.SDF_OpenSession(pHandle, ppSessionHandle);  if (rv != 0)
            	{
            		ZAYKLog.JCE_LOG("----------------->Initialize ZAYKSDFLibrary.SDF_OpenSession errCode="+rv, 0);
            		// Closes only the sessions 0..i-1 that opened and clears their locks, so no
            		// partial pool is left for callers.
            		for(int j=0;j<i;j++)	//关闭已打开的Session, 不再分配
            		{
            			ZAYKSDFLibrary.SDF_CloseSession(ZAYKJceGlobal.ZAYK_Session[j]);
            			SessionLock[j] = null;
            		}
            		ZAYKSDFLibrary.SDF_CloseDevice(pHandle);
            		return;
            	}
            	ZAYKJceGlobal.ZAYK_Session[i] = ppSessionHandle.getValue();
            	SessionLock[i] = new Semaphore(1,true);
            }   
            ZAYKJceGlobal.INITFLAG = 1;
        }
        catch(Exception e)
        {
        	ZAYKLog.JCE_LOG("----------------->> ZAYKSocketService.ZAYK_Init() => ZAYK_Init Error! "+e.getMessage(), 0);  
        }
	}
	
	//关闭相应的配置
	public static synchronized void ZAYK_End()
	{
		int rv = 0;  
		ZAYKLog.JCE_LOG("ZAYKSocketService.ZAYK_End().\r\n", 0);
        try
        {
        	ZAYKLog.JCE_LOG("ZAYKSocketService.ZAYK_Init()", 0); 
        	for(int i=0;i<ZAYKJceGlobal.SESSIONNUM;i++)
            {
            	// A failed close is logged and the loop continues. A null lock throws out of the
            	// loop, and the catch below only logs it.
            	rv = ZAYKSDFLibrary.SDF_CloseSession(ZAYKJceGlobal.ZAYK_Session[i]);if (rv != 0){ZAYKLog.JCE_LOG("----------------->Initialize ZAYKSDFLibrary.SDF_CloseSession errCode="+rv, 0);}
            	SessionLock[i].release();
            }
        	rv = ZAYKSDFLibrary.SDF_CloseDevice(pHandle); if (rv != 0){ZAYKLog.JCE_LOG("----------------->Initialize ZAYKSDFLibrary.SDF_CloseDevice errCode="+rv, 0); return;}  
        }
        catch(Exception e)
        {
        	ZAYKLog.JCE_LOG("----------------->> ZAYKSocketService.ZAYK_End => ZAYK_Init Error! "+e.getMessage(), 0);
        }
	}
}
