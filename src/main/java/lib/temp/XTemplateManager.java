/*
 * Loads template files into memory, replacing each $inc.path; directive in the template with the
 * bytes of the named file, and hands the result to an XTemplateGenerator that writes to the
 * caller's stream. The expanded bytes are cached per path in two static maps along with the file's
 * last-modified time. getCacheBytes reloads a template only when that time changes. Any other '$'
 * sequence is copied through unchanged.
 */
package lib.temp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import lib.util.Util;

public class XTemplateManager {

	private XTemplateManager() {
		
	}

	/**
	 * Both maps are keyed by the path string as given, so two spellings of one file are cached
	 * apart; they are reached only through the synchronized getCacheBytes.
	 */
	private static Map<String,byte[]> bytesTable;
	private static Map<String,Long> lastModifiedTable;
	
	static {
		bytesTable = new HashMap<String,byte[]>();
		lastModifiedTable = new HashMap<String,Long>();
	}

	public static XTemplateGenerator getGenerator(String templatePath, OutputStream outStream)
														throws IOException {
		// Each generator receives the cached array itself, covering its full length.
		byte[] buf = getCacheBytes(templatePath);
		return new XTemplateGenerator(buf, 0, buf.length, outStream);
	}
	
	private synchronized static byte[] getCacheBytes(String templatePath)
														throws IOException {
		Object obj = null;
		Long lastModifiedFromCache = 0L;
		obj = lastModifiedTable.get(templatePath);
		if( obj != null ) {
			lastModifiedFromCache = (Long)obj;
		}
		Long lastModified = new File(templatePath).lastModified();
		// File.lastModified gives 0 for a missing file, and a cached time of 0 never counts as a
		// hit, so such a path is always read again, and the read then fails.
		if( ( lastModifiedFromCache > 0L ) && ( lastModifiedFromCache.longValue() == lastModified.longValue() ) ) {
			return bytesTable.get(templatePath);
		}
		byte[] buf = getTemplateBytes(templatePath);
		bytesTable.put(templatePath, buf);
		lastModifiedTable.put(templatePath, lastModified);
		return buf;
	}
	
	private static byte[] getTemplateBytes( String templatePath ) throws IOException {
		BufferedInputStream bis = null;
		try{
			// Included paths are resolved against the template's directory, or "." when the path
			// has no parent; e.g. "pages/main.html" with $inc.head.html; reads "pages/head.html".
			String baseDirectory = new File(templatePath).getParent();
			if( baseDirectory == null ) {
				baseDirectory = ".";
			}
			baseDirectory += File.separator;
			bis = new BufferedInputStream(new FileInputStream(templatePath));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int c = -1;
			// A small state machine reusing the interpreter's state constants; fileNameBytes
			// gathers first the identifier and then the path, with fileNameLength as the index of
			// its last byte, -1 when empty.
			int status = XTemplateInterpreter.DATA;
			byte[] fileNameBytes = null;
			int fileNameLength = -1;
			byte[] fileBytes;
			while( ( c = bis.read() ) != -1 ) {
				switch(status) {
					case XTemplateInterpreter.DATA :
						if( c == '$' ) {
							status = XTemplateInterpreter.TEMPLATE_ID;
						}else{
							baos.write(c);
						}
						break;
					case XTemplateInterpreter.TEMPLATE_ID :
						// "$$" is written back as two '$' so the escape survives.
						if( c == '$' ) {
							baos.write('$');
							baos.write(c);
							status = XTemplateInterpreter.DATA;
						}else if( c == 'i' ) {
							fileNameLength++;
							fileNameBytes = Util.append( fileNameBytes, fileNameLength, (byte)c );
							status = XTemplateInterpreter.TEMPLATE_INCLUDE;
						}else{
							baos.write('$');
							baos.write(c);
							status = XTemplateInterpreter.DATA;
						}
						break;
					case XTemplateInterpreter.TEMPLATE_INCLUDE :
						fileNameLength++;
						fileNameBytes = Util.append( fileNameBytes, fileNameLength, (byte)c );
						// Each byte is checked against "inc." at its position; e.g. "$img" fails
						// at 'm', and "$im" is written back.
						if( Util.equals("inc.", fileNameBytes, 0, fileNameLength + 1 ) ) {
							status = XTemplateInterpreter.TEMPLATE_INCLUDE_PATH;
							fileNameLength = -1;
						}else if( c != "inc.".charAt(fileNameLength) ) {
							// Not an include: the bytes go back unchanged for the interpreter.
							baos.write('$');
							baos.write(fileNameBytes, 0, fileNameLength + 1);
							status = XTemplateInterpreter.DATA;
							fileNameLength = -1;
						}
						break;
					case XTemplateInterpreter.TEMPLATE_INCLUDE_PATH :
						if( c == ';' ) {
							// The included file is inserted raw, minus a UTF-8 BOM, and is not
							// itself scanned for $inc. directives.
							fileBytes = readFileBytes(baseDirectory+new String(fileNameBytes,0,fileNameLength+1), true);
							baos.write(fileBytes, 0, fileBytes.length);
							status = XTemplateInterpreter.DATA;
							fileNameLength = -1;
						}else{
							fileNameLength++;
							fileNameBytes = Util.append( fileNameBytes, fileNameLength, (byte)c );
						}
						break;
				}
			}
			return baos.toByteArray();
		}catch( IOException ioe ){
			throw ioe;
		}finally{
			if( bis != null ) {
				bis.close();
			}
		}
	}
	
	private static byte[] readFileBytes(String templatePath, boolean skipBom)
														throws IOException {
		int start = 0;
		byte[] buffer = null;
		BufferedInputStream bis = null;
		try{
			bis = new BufferedInputStream(new FileInputStream(templatePath));
			// The buffer size is taken from available().
			int length = bis.available();
			if( skipBom ) {
				// Byte Order Mark あり UTF8// EF BB BF
				char[] bom = new char[]{(char)0xEF,(char)0xBB,(char)0xBF};
				// With a leading EF BB BF those three bytes are dropped and the buffer shrinks by
				// three; otherwise the three bytes already read are kept at the front and reading
				// resumes at index 3. Files shorter than three bytes are read without the check.
				if( length >= bom.length) {
					char[] chk = new char[bom.length];
					boolean nobom = false;
					for( int i = 0; i < bom.length; i++ ) {
						chk[i] = (char)bis.read();
						if( chk[i] != bom[i]){
							nobom = true;
						}
					}
					if( nobom == false ){
						length -= bom.length;
						buffer = new byte[length];
					}else{
						start = bom.length;
						buffer = new byte[length];
						for( int i = 0; i < bom.length; i++ ) {
							buffer[i] = (byte)chk[i];
						}
					}
				}else{
					buffer = new byte[length];
				}
			}else{
				buffer = new byte[length];
			}
			for( int i = start; i < length; i++ ){
				buffer[i] = (byte)bis.read();
			}
		}catch( IOException ioe ){
			throw ioe;
		}finally{
			if( bis != null ) {
				bis.close();
			}
		}
		return buffer;
	}
		
}
