/*
 * Holds the settings and the result of one text prompt in static fields, so that
 * InputDialogActivity can read them after Android creates it from an Intent. The constructor
 * stores the settings and resets the status. Show starts the activity, the activity writes the
 * status and text into the shared ResultParams, and onEvent passes them to Jni.OnEventMessage.
 * Because the fields are static, each new InputDialog replaces the prompt of the one before it.
 */
package com.lorvibex.fuse.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorvibex.fuse.Jni;

public class InputDialog 
{
	public enum ResultCode
	{
		None,
		Ok,
		Cancel
	};
	
	private static int m_iType = 0;
	private static String m_szTitle;
	private static String m_szMessage;
	private static String m_szBut1;
	private static String m_szBut2;
	private static String m_szText;
	/**
	 * The first constructor creates this and later ones reuse it; until then it is null, which is
	 * why GetStatus and GetMessage check for null.
	 */
	private static ResultParams m_tResult;
    protected Context m_context;

	public InputDialog(Activity context, int type,
    		                     String sztitle, String szmsg,
    		                     String szbut,  String szbut2, String sztext)
	{
		m_context = context; 			
		m_iType = type;
		m_szTitle = sztitle;
		m_szMessage = szmsg;
		m_szBut1 = szbut;
		m_szBut2 = szbut2;
		m_szText = sztext;
		if (m_tResult == null)
			m_tResult = new ResultParams();
		// Status 0 means no answer yet; the activity later writes 1 for confirm and 2 for cancel,
		// the ordinals of Ok and Cancel.
		m_tResult.iStatus = 0;
	}
	
	static public  ResultParams getResultParams()
	{
		return m_tResult; 
	}
	
	static public int GetStatus ()					{return (m_tResult == null) ? 0: m_tResult.iStatus;}
	static public String GetMessage ()				{return (m_tResult == null) ? null: m_tResult.szResult;}
	static public String getTitle ()				{return m_szTitle;}
	static public String getMsg ()				    {return m_szMessage;}
    static public int    getType()                  {return m_iType;}
    static public String getBut1()              	{return m_szBut1;}
    static public String getBut2()                  {return m_szBut2;}
    static public String getText()                  {return m_szText;}
	
	
	public int Show()
	{
		m_tResult.iStatus = 0;
		Intent intent = new Intent(m_context, InputDialogActivity.class); 		
		m_context.startActivity(intent);
		
		return 1;
	}
	
	static public void onEvent()
	{
		// Callers set iStatus and szResult first, since both are passed on as they stand.
		Jni.OnEventMessage(Jni.Event_System, Jni.SystemType_Dialog, m_tResult.iStatus, 0, m_tResult.szResult);
	}
	
	/**
	 * This is an inner, non-static class, so it can only be created through an InputDialog
	 * instance, as the constructor does.
	 */
	public class ResultParams 
	{
		public int iStatus;
		public String szResult;
	};
}
