package com.fensafen.dcloud.sdk;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
* Stores rich messages on the hosting server and restores them from a hosting URL.
**/
class HostingMessage {
	/** Pattern of a DCLOUD ID ("[;D" + 16 characters + "]") **/
	public static final String DCLOUD_FULL_ID_PATTERN = "\\[;D([0-9a-zA-Z]{16})\\]";
	/** Length of a DCLOUD ID **/
	public static final int DCLOUD_ID_FULL_LENGTH = 20;
	/** System property naming the hosting server's base URL **/
	public static final String HOSTING_BASE_URL_PROPERTY = "com.fensafen.dcloud.hosting.url";
	/** Base URL of the hosting server when the property is not set **/
	public static final String DEFAULT_HOSTING_BASE_URL = "https://msg.example/";
	/** Pattern of an HTML tag **/
	public static final String TAG_PATTERN =  "<.+?>";
	/** Text that replaces each DCLOUD ID in the plain message **/
	public static final CharSequence ALTERNATE_EMOJI = "=";
	/** Character that replaces each plain character before posting **/
	public static final String SET_REPLACE_CHAR = "\u00d7";
	/** Replace character as returned by the server **/
	public static final String GET_REPLACE_CHAR = "&#215;";
	/** Pattern of a DCLOUD ID or a returned replace character **/
	public static final String GET_DCLOUD_ID_REPLACE_CHAR_PATTERN = "(\\[;D([0-9a-zA-Z]{16})\\]|&#215;)";
	/**
	 * Group 1 captures the color including '#'. The tag needs at least one space and six
	 * characters, e.g. <body bgcolor="#ff0000"> gives "#ff0000".
	 */
	public static final String BACK_COLOR_PATTERN = "<body +bgcolor=\\\"(\\#[0-9a-zA-Z]{6})\\\">";
	
	
	/**
	 * Base URL of the hosting server. It is read on every use, so the set URL, the hosting URL
	 * pattern and its length (base + 10 letters or digits) follow a changed setting.
	 */
	static String getHostingBaseUrl() {
		return System.getProperty(HOSTING_BASE_URL_PROPERTY, DEFAULT_HOSTING_BASE_URL);
	}
	
	/** Pattern of a hosting URL **/
	static String getHostingUrlPattern() {
		return "(" + Pattern.quote(getHostingBaseUrl()) + "([0-9a-zA-Z]{10}))";
	}
	
	/** Length of a hosting URL **/
	static int getHostingUrlLength() {
		return getHostingBaseUrl().length() + 10;
	}
	
	/** URL for storing a message **/
	private static String getUrlSetHostingMessage() {
		return getHostingBaseUrl() + "set";
	}
	
	/** Server result codes **/
	public static final int SERVER_RETURN_OK = 1;
	public static final int SERVER_RETURN_NO_DATA = 2;
	public static final int SERVER_RETURN_HOSTING_EXPIRE_DATE = 3;
	public static final int SERVER_RETURN_HOSTING_OVER_LIMIT = 4;
	public static final int SERVER_RETURN_SYSTEM_MAINTENANCE = 5;
	public static final int SERVER_RETURN_TOKEN_ERROR = 7;
	public static final int SERVER_RETURN_API_AUTH_ERROR = 8;
	public static final int SERVER_RETURN_SERVER_ERROR = 9;
	/**
	 * This shares the value 2 with SERVER_RETURN_NO_DATA, so the set converter maps code 2 to -9
	 * while the get converter maps it to -2.
	 */
	public static final int SERVER_RETURN_ERROR = 2;
	
	/** API id used for storing a message **/
	private static final String API_KEY_SET_MESSAGE = "API00028";

	/** API id used for fetching a message **/
	private static final String API_KEY_GET_MESSAGE = "API00029";

	/**
	 * Posts a rich message to the hosting server and builds the plain message followed by the hosting URL.
	 * 
	 * @param strMsg	[IN]		rich text message in HTML form
	 * @param outStr	[OUT]		resulting message
	 * 
	 * @return 1 on success, -2 if the message contains nothing to host, otherwise the converted server result
	 */
	public static int setDcloudMessage(String strAppId, String strCtlgId, String strMsg, StringBuilder outStr) {
		int retVal = 0;

		{
			// outStr is emptied first so that every return path leaves only this call's result in
			// it.
			int nLen = outStr.length();
			if(nLen > 0){
				outStr.delete(0, nLen);
			}
		}
		String strData = "";
		Matcher macher;
		Pattern patternId = Pattern.compile(DCLOUD_FULL_ID_PATTERN);
		Matcher macherId = patternId.matcher(strMsg);
		// DOTALL lets a tag that spans line breaks still count as markup.
		Pattern pattern = Pattern.compile(TAG_PATTERN, Pattern.DOTALL);
        
		macher = pattern.matcher(strMsg);
		
		// Only messages containing a DCLOUD ID or HTML tags are hosted
		if(macherId.find() || macher.find()){
			String sBackgroundColor = null;
			Pattern pattern2 = Pattern.compile(BACK_COLOR_PATTERN);
			Matcher macher2 = pattern2.matcher(strMsg);
			// Only the first bgcolor is kept; if none matches, no body wrapper is added later.
			if(macher2.find()){
				sBackgroundColor = macher2.group(1);
			}
			// The handler appends placeholder characters with spans for img, hr and marquee tags.
			SpannableStringBuilder span = (SpannableStringBuilder) EmojiHtml.fromHtml(strMsg, null, null, 
					new TempMulitHandler(EmojiEditText.TEXT_SIZE_TABLE, 1.0F, true), 
					null, null, EmojiEditText.TEXT_SIZE_TABLE, 1.0F , true);				
			// Plain text without image placeholders
			String tmpImageStr = span.toString().replace("\ufffc", "");
			
			// Replace every plain character except DCLOUD IDs and image placeholders
			for(int i = 0; i < span.length(); ++i){
				
				// Each replacement swaps one character for one character, so the span length and
				// the indexes stay fixed during the loop. IDs are recognised only if they survive
				// fromHtml as literal text.
				if(span.length() - i >= DCLOUD_ID_FULL_LENGTH){
					CharSequence DcloudIdLength = span.subSequence(i, i + DCLOUD_ID_FULL_LENGTH);
					// An ID is "[;D", 16 alphanumerics and "]", 20 characters in all. i jumps to
					// its closing bracket, and the loop increment moves past it.
					if(DcloudIdLength.toString().matches(DCLOUD_FULL_ID_PATTERN)){
						// Skip the whole DCLOUD ID
						i += DCLOUD_ID_FULL_LENGTH - 1;
						continue;
					}
				}
				CharSequence DcloudCommand = span.subSequence(i, i + 1);
				// Placeholders keep their spans; every other character, including spaces and line
				// breaks, becomes SET_REPLACE_CHAR.
				if(!DcloudCommand.toString().equalsIgnoreCase("\ufffc")){
					span.replace(i, i + 1, SET_REPLACE_CHAR);
				}
			}
			// The hosted HTML carries markup, images and DCLOUD IDs but no readable text. The text
			// travels in the plain part of outStr.
			strData = toHtml(span);
			// The body wrapper is added only when a bgcolor was found and the HTML is not empty.
			if(strData != null 
					&& strData.length() > 0
					&& sBackgroundColor != null){
				String sTempStr = "<body  bgcolor=\"" + sBackgroundColor + "\">";
				strData = sTempStr + strData;
				strData = strData + "</body>";
			}
			
			
			String authKey = getAuthKey(strAppId, strCtlgId, API_KEY_SET_MESSAGE);
			
			ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("auth_key", authKey));
			param.add(new BasicNameValuePair("message", strData));
			
			// ---- send by POST
			String resultsString = httpPostRequest(getUrlSetHostingMessage(), param);
			
			ArrayList<String> arraystr = new ArrayList<String>();
			// An empty or non-JSON response, from a non-200 status or a network error, gives
			// result 0. The converter returns 0 unchanged, so 0 means no usable reply.
			int nResult = getSetHostingResultFromJson(resultsString, arraystr);
			if(nResult == SERVER_RETURN_OK){
				// DCLOUD IDs in the plain text are replaced by the alternate text
				String TangetStr = (String) ALTERNATE_EMOJI;
				macher= patternId.matcher(tmpImageStr);
				// Each 20-character ID becomes the single character "=" and image placeholders are
				// removed. The plain text then keeps exactly one character per replace character
				// or ID in the hosted HTML, which getDcloudMessage depends on. For example,
				// "ab[;D…]c" becomes "ab=c".
				strData =  macher.replaceAll(TangetStr);
				outStr.append(strData);
				// The URL is appended with no separator, so the receiving side finds it as the
				// last getHostingUrlLength() characters.
				outStr.append(arraystr.get(0));		// hosting URL
				retVal = nResult;
			}else{
				retVal = convertSetWebReturn(nResult);
			}
				
		}else{
			// nothing to host
			outStr.append(strMsg);
			retVal = -2;
		}
		return retVal;
	}
	
	/**
	 * Restores a hosted message from the hosting URL at the end of the given message.
	 * 
	 * @param strMsg	[IN]		message ending with a hosting URL
	 * @param outStr	[OUT]		restored message
	 * 
	 * @return 1 on success, -2 if the message has no hosting URL, otherwise the converted server result
	 */
	public static int getDcloudMessage(String strAppId, String strCtlgId, String strMsg, StringBuilder outStr) {
		int retVal = 0;

		{
			// outStr is emptied first so that every return path leaves only this call's result in
			// it.
			int nLen = outStr.length();
			if(nLen > 0){
				outStr.delete(0, nLen);
			}
		}
		
		Pattern pattern = Pattern.compile(getHostingUrlPattern());
		Matcher macher = pattern.matcher(strMsg);
		int iLen = strMsg.length();
		
		// The hosting URL must be at the end of the message
		if(iLen >= getHostingUrlLength() && macher.find(iLen - getHostingUrlLength())){
			String strUrlData = macher.group(0);
			String strData = strMsg.substring(0, macher.start());	// message without the URL
			
			String authKey = getAuthKey(strAppId, strCtlgId, API_KEY_GET_MESSAGE);
			CustomHeader header = new CustomHeader("AUTH_KEY", authKey);
			
			String resultsString = httpGetRequest(strUrlData, null, header);
			
			{
				ArrayList<String> arraystr = new ArrayList<String>();
				int nResult = getGetHostingResultFromJson(resultsString, arraystr);
				if(nResult == SERVER_RETURN_OK){
					// Each replace character takes the next character of the plain message;
					// DCLOUD IDs are copied as they are
					String src = arraystr.get(0);
					StringBuilder str = new StringBuilder();
					pattern = Pattern.compile(GET_DCLOUD_ID_REPLACE_CHAR_PATTERN);
					macher = pattern.matcher(src);
					// i indexes strData, the plain text that came before the URL.
					int i = 0;
					int nArgStart = 0;
					int nNextStart = 0;
					String replacechar;
					// Each match uses up one plain character, whether it is "&#215;" or a DCLOUD
					// ID, because the sender wrote one "=" per ID. For example, hosted
					// "&#215;[;D…]&#215;" with plain "a=b" gives "a[;D…]b".
					while(macher.find()){
						nArgStart = macher.start();
						replacechar = macher.group();
						if(replacechar.equalsIgnoreCase(GET_REPLACE_CHAR)){
							str.append(src.subSequence(0, nArgStart).toString()
									+ strData.subSequence(i, i+1).toString()
									);
							nNextStart = GET_REPLACE_CHAR.length();

							// The rest of src is matched again from its start, so nArgStart is
							// always relative to what is left.
							src = src.subSequence(nArgStart + nNextStart, src.length()).toString();
							macher = pattern.matcher(src);
						}else{
							// The ID is copied unchanged, together with any HTML in front of it.
							str.append(src.subSequence(0, nArgStart + DCLOUD_ID_FULL_LENGTH).toString());
							nNextStart = DCLOUD_ID_FULL_LENGTH;
							src = src.subSequence(nArgStart + nNextStart, src.length()).toString();
							macher = pattern.matcher(src);
						}
						i++;
					}
					// Text after the last match, such as closing tags, is appended unchanged.
					str.append(src);
					
					outStr.append(str.toString());
					retVal = nResult;
				}else{
					// on failure only the plain message is returned
					outStr.append(strData);
					retVal = convertGetWebReturn(nResult);
				}
			}
		}else{
			// no hosting URL
			outStr.append(strMsg);
			retVal = -2;
		}
		return retVal;		
	}
	
	/**
	 * Splits a message into its text and the hosting URL at its end.
	 * 
	 * @param strInMessage		[IN]		message
	 * @param body				[OUT]		message without the hosting URL
	 * @param urlPreview		[OUT]		hosting URL
	 * 
	 * @return true if a hosting URL was found
	 */
	public static boolean splitDcloudMessage(String strInMessage, StringBuilder body, StringBuilder urlPreview){
		boolean bRet = false;
		// If any argument is null, nothing is appended and false is returned.
		if ((strInMessage != null) && (body != null) && (urlPreview != null)) {
			Pattern pattern = Pattern.compile(getHostingUrlPattern());
			Matcher macher = pattern.matcher(strInMessage);
			int iLen = strInMessage.length();
			// As in getDcloudMessage, the URL is recognised only as the last getHostingUrlLength() characters.
			if(iLen >= getHostingUrlLength() && macher.find(iLen - getHostingUrlLength())){
				urlPreview.append(macher.group(0));
				body.append(strInMessage.substring(0, macher.start()));
				bRet = true;
			}else{
				body.append(strInMessage);
				urlPreview.append("");
			}
		}
		return bRet;
	}

	
	
	
//----------------------------------------------------------------------------------------	
// private	
	
	/**
	 * Converts a span to HTML.
	 * 
	 * @param span	[IN]		span to convert
	 * 
	 * @return HTML text
	 */
	private static String toHtml(Spanned span){
		String strHtmlMsg = null;
			
		{
			strHtmlMsg = EmojiHtml.toHtml(span);
			// The span is one line (its line breaks became replace characters), which EmojiHtml
			// wraps in one paragraph. The wrapper is dropped, so a restored message is the sent
			// text with no markup of its own.
			strHtmlMsg = strHtmlMsg.replaceFirst("<p>(.*)</p>\n", "$1");
		}
		return strHtmlMsg;
	}

	/**
	 * Builds the Base64 auth key from app id, catalog id and API id.
	 * 
	 * @return auth key
	 */
	private static String getAuthKey(String strAppId, String strCtlgId, String strApiKey){
		
		// For example, app "A", catalog "C" and API00028 give "A_C_API00028" before encoding.
		String authKey = strAppId + "_" + strCtlgId + "_" + strApiKey;
		// Base64.NO_WRAP gives the output on one line with no trailing newline, whatever the
		// key's length. trim removes only the outer whitespace.
		authKey = Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP).trim();
		
		return authKey;
	}
	
	/**
	 * Reads the result code and the hosting URL from the JSON returned by the set API.
	 * 
	 * @param resultString	JSON text
	 * @return result code, 0 if the JSON is invalid
	 */
	private static int getSetHostingResultFromJson(String resultString, List<String> arraystr){
		int nResult = 0;
		try {
			JSONObject retsData = new JSONObject(resultString);
			
			// A missing "result" or unparsable text throws JSONException and leaves 0. arraystr is
			// filled only when "url" is present and not null.
			nResult = retsData.getInt("result");
			if(!retsData.isNull("url")){
				String url = retsData.getString("url");
				arraystr.clear();
				arraystr.add(url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return nResult;
	}
	
	
	/**
	 * Reads the result code and the message from the JSON returned by the get API.
	 * 
	 * @param resultString	JSON text
	 * @return result code, 0 if the JSON is invalid
	 */
	private static int getGetHostingResultFromJson(String resultString, List<String> arraystr){
		int tempResult = 0;
		try {
			JSONObject retsData = new JSONObject(resultString);
			
			// A missing "result" or unparsable text throws JSONException and leaves 0. arraystr is
			// filled only when "message" is present and not null.
			tempResult = retsData.getInt("result");
			if(!retsData.isNull("message")){
				String message = retsData.getString("message");
				arraystr.clear();
				arraystr.add(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return tempResult; 
	}

	/**
	 * HTTP POST request
	 * 
	 * @param url
	 * @param params
	 * @return response body, or an empty string on failure
	 */
	private static String httpPostRequest(String url, ArrayList<NameValuePair> params) {
		String strResult = "";
        try {
        	HttpPost method = new HttpPost(url);
        	UrlEncodedFormEntity paramEntity = new UrlEncodedFormEntity(params, "UTF-8");
        	method.setEntity(paramEntity);
    				   
        	DefaultHttpClient client = new DefaultHttpClient();
        	try {
        	HttpResponse res = client.execute(method);
        	int status = res.getStatusLine().getStatusCode();
        			
        	HttpEntity entity = res.getEntity();
        	// Any status other than 200 yields "" without reading the body.
        	if(status == 200){
        		strResult = EntityUtils.toString(entity, "UTF-8");
        	}
        	
        	} finally {
        	client.getConnectionManager().shutdown();
        	}
        } catch (Exception e){
        	strResult = "";
        }
        
        return strResult;
    }

	/**
	 * HTTP GET request
	 * 
	 * @param url
	 * @param params
	 * @param header	optional header
	 * @return response body, or an empty string on failure
	 */
	public static String httpGetRequest(String url, ArrayList<NameValuePair> params, CustomHeader header) {
		String strResult = "";
        try {
        	if (params != null) {
        		String paramString = URLEncodedUtils.format(params, "UTF-8");
        		url += "?" + paramString;
        	}
        	HttpGet method = new HttpGet(url);
        	
        	if(header != null){
        		method.addHeader(header.name, header.value);
        	}
        				   
        	DefaultHttpClient client = new DefaultHttpClient();
        	try {
        	HttpResponse res = client.execute(method);
        	int status = res.getStatusLine().getStatusCode();
        	
        	HttpEntity entity = res.getEntity();
        	if(status == 200){
        		strResult = EntityUtils.toString(entity, "UTF-8");
        	}
        	
        	} finally {
        	client.getConnectionManager().shutdown();
        	}
        } catch (Exception e){
        	strResult = "";
        }
        return strResult;
    }
	
	/**
	 * Converts a result code of the set API to the return value.
	 * 
	 * @param tempResult	server result code
	 * @return return value
	 */
	private static int convertSetWebReturn(int tempResult){
		// Codes without a case, such as 0, 3, 4 and 7, are returned unchanged, so callers can get
		// positive values other than 1.
		switch(tempResult){
		case SERVER_RETURN_ERROR:
		case SERVER_RETURN_SERVER_ERROR:
			tempResult = -9;
			break;
		case SERVER_RETURN_SYSTEM_MAINTENANCE:
			tempResult = -5;	
			break;
		case SERVER_RETURN_API_AUTH_ERROR:
			tempResult = -8;	
			break;
		case SERVER_RETURN_OK:	
		default:
			break;
		}
		return tempResult;
	}
	
	/**
	 * Converts a result code of the get API to the return value.
	 * 
	 * @param tempResult	server result code
	 * @return return value
	 */
	private static int convertGetWebReturn(int tempResult){
		// Codes 0 and 7 pass through unchanged. -2 here is the same value returned when no hosting
		// URL is found.
		switch(tempResult){
		case SERVER_RETURN_NO_DATA:
			tempResult = -2;
			break;
		case SERVER_RETURN_HOSTING_EXPIRE_DATE:
			tempResult = -3;
			break;
		case SERVER_RETURN_HOSTING_OVER_LIMIT:
			tempResult = -4;
			break;
		case SERVER_RETURN_SYSTEM_MAINTENANCE:
			tempResult = -5;	
			break;
		case SERVER_RETURN_API_AUTH_ERROR:
			tempResult = -8;	
			break;
		case SERVER_RETURN_SERVER_ERROR:
			tempResult = -9;
			break;
		case SERVER_RETURN_OK:	
		default:
			break;
		}
		return tempResult;
	}
	
	private static String toLiteral(String src) {
        if (src.indexOf('\\') == -1 && src.indexOf('$') == -1) {
            return src;
        }

        // Escape '\' and '$' for use as a regex replacement
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < src.length(); i++) {
            char ch = src.charAt(i);
            if (ch == '\\') {
                buf.append('\\');
                buf.append('\\');
            } else if (ch == '$') {
                buf.append('\\');
                buf.append('$');
            } else {
                buf.append(ch);
            }
        }
        return buf.toString();
    }
	
	/**
	 * Turns img, marquee and hr tags into placeholder characters carrying spans while a message is
	 * parsed for hosting.
	 */
	static class TempMulitHandler implements EmojiHtml.MultiMediaHandler{
		
		private boolean mIsEdit = false;
		private float[] mConvertTable = null;
		private float mScaleSize = (float) 1.0;

		public TempMulitHandler(float[] iConvertTable, float iScaleSize, boolean isEdit){
			mConvertTable = iConvertTable;
			mScaleSize = iScaleSize;
			mIsEdit = isEdit;
		}
		
		@Override
		public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
		
        	if (tag.toLowerCase().equals("img")) {
                if (opening) {
                	String src = attributes.getValue("", "src");

                	if (src.toLowerCase().startsWith("file://")) {
                		String fileName = src.substring("file://".length());
                		BitmapFactory.Options opts = new BitmapFactory.Options();
                		opts.inJustDecodeBounds = true;
                		BitmapFactory.decodeFile(fileName, opts);
                		
                		int nStart = output.length();
                		String changeString = "\ufffc";
                		
                		Spanned changeSpanned = EmojiHtml.fromHtml(changeString, 
                				EmojiEditText.TEXT_SIZE_TABLE, 
                				1.0F, 
                				true);
                		output.append(changeSpanned);
                		EmojiSpans.FrameImageSpan imageSpan = new EmojiSpans.FrameImageSpan(null, src);
                		
                		output.setSpan(imageSpan, nStart,  output.length(),
                				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
            		} else if(src.toLowerCase().startsWith("data:image/")){

            			int nStartPos = src.toLowerCase().indexOf("base64,");
            			// A data URI without "base64," appends nothing and falls through to the
            			// final return false.
            			if(nStartPos >= 0){
                    		int nStart = output.length();
                    		String changeString = "\ufffc";
                    		
                    		Spanned changeSpanned = EmojiHtml.fromHtml(changeString, 
                    				EmojiEditText.TEXT_SIZE_TABLE, 
                    				1.0F, 
                    				true);
                    		output.append(changeSpanned);
                    		EmojiSpans.FrameImageSpan imageSpan = new EmojiSpans.FrameImageSpan(null, src);
                    		
                    		output.setSpan(imageSpan, nStart,  output.length(),
                    				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
            				return false;
            			}
                	} else {
                		
                		int nStart = output.length();
                		String changeString = "\ufffc";
                		
                		Spanned changeSpanned = EmojiHtml.fromHtml(changeString, 
                				EmojiEditText.TEXT_SIZE_TABLE, 
                				1.0F, 
                				true);
                		output.append(changeSpanned);
                		EmojiSpans.FrameImageSpan imageSpan = new EmojiSpans.FrameImageSpan(null, src);
                		
                		output.setSpan(imageSpan, nStart,  output.length(),
                				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
                		
                		return false;
                	}
                	
               }
            }else if (tag.toLowerCase().equals("marquee"))
            {
            	String sStyle = "";
            	if(attributes != null)
            	{
            		sStyle = attributes.getValue("behavior");			
            	}
            	int nStart = output.length();
        		String changeString = "\ufffc";
        		
        		Spanned changeSpanned = EmojiHtml.fromHtml(changeString, 
        				mConvertTable, 
        				mScaleSize, 
        				mIsEdit);
        		output.append(changeSpanned);
        		// Both the opening and the closing marquee tag append a placeholder. The span
        		// covers that one character and records whether it opens.
        		output.setSpan(new EmojiHtml.EditMarquee(sStyle, opening), 
        				nStart,  nStart + 1,
        				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
            	return true;
            }else if (tag.toLowerCase().equals("hr")){
                if (opening) {
                	// Black is used when the color attribute is missing; a value Color.parseColor
                	// cannot read makes it throw IllegalArgumentException.
                	String sStyle = "#000000";
                	if(attributes != null)
                	{
                		String sGetValue = attributes.getValue("color");
                		if(sGetValue != null)
                		{
                			sStyle = sGetValue;
                		}
                	}
            		int nStart = output.length();
            		String changeString = "\ufffc";
            		
            		Spanned changeSpanned = EmojiHtml.fromHtml(changeString, 
            				mConvertTable, 
            				mScaleSize, 
            				mIsEdit);
            		output.append(changeSpanned);
            		output.setSpan(new EmojiHtml.Hr(Color.parseColor(sStyle)), 
            				nStart,  nStart + 1,
            				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
                	return false;
            	}
            }
			return false;
        }
        
    }

}
