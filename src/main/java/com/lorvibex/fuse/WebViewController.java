/*
 * Hosts a WebView inside a padded frame whose onDraw paints a rounded coloured border, and loads a
 * page into it either directly or through a hand-built HTTP request. For GET, createRequest clears
 * cookies and lets the WebView fetch the URL itself. For other methods it opens an
 * HttpURLConnection, sends a multipart body for POST, stores any returned cookies in the shared
 * CookieManager and feeds the HTML to the WebView. WebViewClientImpl shows a spinner while pages
 * load, and when navigation reaches an fbconnect URL it writes the outcome into shared request
 * params and finishes the hosting activity.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class WebViewController extends FrameLayout {
	private final static String LOG_TAG = "Fuse_WebView";
	
	protected Activity m_Context = null;
	/**
	 * Set by createRequest, and its scheme and host form the base URL for responses shown from a
	 * manual request.
	 */
	private URL m_LoadingURL = null;
	private LinearLayout m_Content = null;
	protected WebView m_WebView = null;
	private ProgressDialog m_Spinner = null;
	boolean m_bIsSpinnerVisible = false;
	boolean m_bIsLoadingPage = false;
	
	private static final int kBorderColor  = 0xd06080c0;
	private static final int kBorderWidth  = 5;
	private static final int kInsetWidth   = 10;
	
	// multi-part boundary.
    private static final String kStringBounds = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";

	public WebViewController( Activity context ) {
		super( context );
		m_Context = context;
		m_Spinner = null;
		m_bIsSpinnerVisible = false;
		m_bIsLoadingPage = false;
		m_WebView = null;
		m_LoadingURL = null;
		
		// FrameLayout skips onDraw by default, and without this call the border would not be
		// painted.
		setWillNotDraw(false);
		// With 15-pixel padding and the border filled from 5 pixels inside the clip bounds, a
		// 10-pixel band of border colour shows around the white content.
		setPadding(15, 15, 15, 15);

		m_Content = new LinearLayout( context );
		m_Content.setOrientation( LinearLayout.VERTICAL );
		m_Content.setBackgroundColor( Color.WHITE );

		LayoutParams contentLayoutParams = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
		m_Content.setLayoutParams( contentLayoutParams );

		m_WebView = new WebView( context );
		m_WebView.setLayoutParams( new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );
		m_WebView.setWebViewClient( new WebViewClientImpl() );
		WebSettings webSettings = m_WebView.getSettings();
		webSettings.setJavaScriptEnabled( true );
		webSettings.setDefaultTextEncodingName("UTF-8");
		m_Content.addView( m_WebView );
		
		this.addView( m_Content );

		m_Spinner = new ProgressDialog( this.getContext() );
		m_Spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Spinner.setMessage("Loading. Please wait...");
	}
	
	public boolean createRequest( String szUrl, String szUrlParams, String szMethod, Map<String, String> postParams, boolean bSendCookies ) throws MalformedURLException {
		CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance( m_Context );
		CookieManager cookieMan = CookieManager.getInstance();
		cookieMan.setAcceptCookie(true);
		
		// szUrlParams is appended as it stands, so it must carry its own separator characters.
		String szFullUrl = szUrl + szUrlParams;
		
		// An invalid URL throws MalformedURLException here, before any cookie is cleared or any
		// request is sent.
		m_LoadingURL = new URL(szFullUrl);
		
		if( "GET".equals(szMethod) ) {
			{
				// GET starts from an empty cookie store and leaves the fetch to the WebView, so
				// the method returns true without waiting for the load.
				cookieMan.removeAllCookie();
				cookieMan.removeSessionCookie();
			}
			m_WebView.loadUrl( szFullUrl );
		} else {
			boolean bLoaded = true;
			HttpURLConnection	conn = null;
			OutputStream        out = null;
			InputStream in = null;
			
			try {
				
				conn = (HttpURLConnection)m_LoadingURL.openConnection();
				// Output is turned on only for POST, the one method that writes a body.
				conn.setDoOutput( "POST".equals(szMethod) );
				conn.setDoInput(true);

				// With a null method nothing is sent, and bLoaded stays true.
				if( szMethod != null ) {
					conn.setRequestMethod(szMethod);
					
					if( "POST".equals(szMethod) ) {
						String contentType = "multipart/form-data; boundary=" + kStringBounds;
						conn.setRequestProperty("Content-Type", contentType);
						if( bSendCookies ) {
							// Sends the cookies held for szUrl, which is the same key that
							// returned cookies are stored under below.
							conn.setRequestProperty("Cookie", cookieMan.getCookie(szUrl) );
						}
					}
					
					conn.connect();
					
					if( "POST".equals(szMethod) ) {
						out = conn.getOutputStream();
						String szPostBody = generatePostBody(postParams);
						if( szPostBody != null ) {
							out.write( szPostBody.getBytes("UTF-8") );
						}
					}
					
		            in = conn.getInputStream();
		            StringBuilder response = connGetResponse(in);
		            
		            // An empty response is retried once without cookies, because the recursive
		            // call passes false.
		            if( response.length() != 0 ) { //response header
		            	String szHdrKey, szHdrVal;
		            	// Walks the header fields by index until both key and value are null,
		            	// storing each set-cookie value under szUrl.
		            	for( int i=0; ;++i ) {
		            		szHdrKey = conn.getHeaderFieldKey( i );
		            		szHdrVal = conn.getHeaderField( i );
		            		if( szHdrKey == null && szHdrVal == null ) {
		            			break;
		            		}
		            		
		            		if( szHdrKey != null && szHdrKey.equalsIgnoreCase("set-cookie") ) {
		            			cookieMan.setCookie( szUrl, szHdrVal );
		            		}
		            	}
		            	
						cookieSyncMngr.sync();
						// The base URL keeps the request's scheme and host, so links in the shown
						// HTML resolve against that host over the same protocol.
						String szBaseUrl = m_LoadingURL.getProtocol() + "://" + m_LoadingURL.getHost();
						m_WebView.loadDataWithBaseURL(szBaseUrl, response.toString(), "text/html", "UTF-8", szBaseUrl);
		            } else { //response normal
		            	if( bSendCookies ) {
		            		// The retry's result becomes this call's result. When bSendCookies is
		            		// already false, an empty response still returns true with nothing
		            		// loaded.
		            		bLoaded = createRequest( szUrl, szUrlParams, szMethod, postParams, false );
		            	}
		            }
				}
			} catch (IOException e) {
				 Log.e( LOG_TAG, "Error while opening page", e);
				 // Any I/O failure returns false, including an error status that makes
				 // getInputStream throw.
				 bLoaded = false;
			}
			
			try{
			    if(in != null)in.close();
			    if(out != null)out.close();
			    if(conn != null)conn.disconnect();
			} catch( IOException ex ){
			    ex.printStackTrace();
			}
			return bLoaded;
		}

		return true;
	}
	
	/**
	 * Builds a multipart body. Each part is a disposition header, a blank line and the value, then
	 * CRLF and the boundary. Example with one param a=b: "--B\r\nContent-Disposition: form-data;
	 * name=\"a\"\r\n\r\nb\r\n--B--\r\n". The last boundary is the closing "--B--" marker.
	 */
	private String generatePostBody( Map<String, String> params ) {
		StringBuilder   postBody = new StringBuilder();
		// szBound becomes CRLF, two dashes, the boundary and CRLF, and it is appended after every
		// part.
		String szBound = "";
		{ //leading multi-part boundary:
			StringBuilder endLine = new StringBuilder("\r\n");
			endLine.append( "--" + kStringBounds ).append("\r\n");

			postBody.append( "--" + kStringBounds ).append("\r\n");
			szBound = endLine.toString();
		}
		
		// params must be non-null. An empty map yields only the boundary turned into the closing
		// marker.
		for( Map.Entry<String, String> param : params.entrySet() ) {
			String szHeaderParam = param.getKey();
			final String kNameContDisposFormData = "Content-Disposition: form-data; name=\"";
			final String kNameContDisposFormData2 = "\"\r\n\r\n";
			// content disposition
			postBody.append( kNameContDisposFormData + szHeaderParam + kNameContDisposFormData2 );
			// content/value
			String szParamValue = param.getValue();
			// A null value leaves the part's content empty.
			if( szParamValue != null ) {
				// Values under these two keys go in raw, and all others are URL-encoded; for
				// example, a value of a, space, b, ampersand, c becomes a+b%26c.
				if( "user_message_prompt".equals( szHeaderParam ) || "message".equals( szHeaderParam ) ) {
					postBody.append( szParamValue );
				} else {
					postBody.append( utfEncode(szParamValue) );
				}
			}
			// boundary
			postBody.append(szBound);
		}
		// closing boundary
		postBody.setLength( postBody.length() - 2 );
		// Trimming two characters drops the CRLF after the final boundary, so appending two dashes
		// and CRLF turns it into the closing marker.
		postBody.append( "--\r\n" );
	
		return postBody.toString();
	}
	
	private static StringBuilder connGetResponse( InputStream data ) throws IOException {
		// The body is decoded as UTF-8 whatever charset the server declares.
		Reader in = new BufferedReader( new InputStreamReader(data, "UTF-8") );
		StringBuilder buffer = new StringBuilder();
		char[] buf = new char[1000];
		int l = 0;
		// l starts at 0, so the first append adds nothing. The loop then reads chunks of up to
		// 1000 chars and stops when read returns -1 at the end of the stream.
		while( l >= 0 ) {
			buffer.append( buf, 0, l );
			l = in.read(buf);
		}
		return buffer;
	}
	
	private static String utfEncode( String szParam ) {
		// If the charset is not supported, the value is returned unencoded.
		try {
			szParam = URLEncoder.encode(szParam,"UTF8");
		} catch( UnsupportedEncodingException ex ) {
			ex.printStackTrace();
		}
		return szParam;
	}
	
	/**
	 * Hides the spinner, clears the references and finishes the hosting activity. The animated
	 * flag is unused.
	 */
	private void dismiss( boolean animated ) {
		if( m_bIsSpinnerVisible ) {
			m_Spinner.dismiss();
		}
		m_LoadingURL = null;
		m_Spinner = null;
		m_bIsSpinnerVisible = false;
		m_WebView = null;
		m_Context.finish();
	}
	
	// onDraw
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The clip bounds are copied, inset by 5 on each side and filled with corner radius 8.
		Rect canvasClipBounds = new Rect( canvas.getClipBounds() );
		Rect borderRect = new Rect( canvasClipBounds );
		borderRect.inset( kBorderWidth, kBorderWidth );
		drawRect( canvas, borderRect, kBorderColor, 8f );
	}
	
	private void drawRect( Canvas canvas, Rect rect, int fillColor, float roundness ) {
		Paint fillPaint = new Paint();
		fillPaint.setStyle( Paint.Style.FILL );
		fillPaint.setColor(fillColor);
		fillPaint.setAntiAlias(true);   

		// A roundness of zero or less gives square corners.
		if( roundness > 0 ) {
			RectF rectf = new RectF( rect );
			canvas.drawRoundRect( rectf, roundness, roundness, fillPaint );
		} else {
			canvas.drawRect( rect, fillPaint );
		}
	}
	
	private final class WebViewClientImpl extends WebViewClient {
		
		private Dialog dialog = null;
		
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			boolean bUrlHandled = false;
			try {
				URI uri = new URI( url );
				// A relative URL is only logged, and processing goes on.
				if( !uri.isAbsolute() ) {
					Log.d( LOG_TAG, "shouldOverrideUrlLoading: BAAD ERRROR!" );
				}
				
				// The cancel check runs on the percent-decoded URL so that encoded forms also
				// match, while szResult keeps the raw URL.
				String urlUtf8 = Uri.decode(url);
				
				if( uri.getScheme() != null && uri.getScheme().equals("fbconnect") ) {
					// Returning true stops the WebView from loading the fbconnect URL itself.
					bUrlHandled = true;
					
					// fb login callback, process result
					FaceBook.RequestParams parms = FaceBook.getRequestParams();
					parms.szResult = url;
					if( urlUtf8.contains( "fbconnect://cancel" ) || urlUtf8.contains( "fbconnect:cancel") ) {
						// -1 marks a cancel, and any other fbconnect URL sets status 1.
						parms.iStatus = -1;
					} else {
						parms.iStatus = 1;
					}
					dismiss( false );
				} else if( !m_LoadingURL.toExternalForm().equals( url ) ) {
					bUrlHandled = false;
				}
			} catch (URISyntaxException e) {
				// A URL that does not parse is also left to the WebView.
				e.printStackTrace();
			}
			return bUrlHandled;
		}

		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			super.onPageStarted(view, url, favicon);
			// The flag shows the spinner only once when several page starts come before a finish.
			if( !m_bIsSpinnerVisible ) {
		      m_Spinner.show();
			}
			m_bIsSpinnerVisible = true;
		}

		@Override
		public void onPageFinished( WebView view, String url ) {
			// m_Spinner is null after dismiss, so the spinner is touched only while it still
			// exists.
			if( m_Spinner != null && m_bIsSpinnerVisible ) {
				m_Spinner.dismiss();
				m_bIsSpinnerVisible = false;
			}
		}
	}

}
