package tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;

import lib.io.IOHandler;
import lib.net.HTTPHandler;
import lib.serv.Task;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.Statics;

/**
 * One connection of the local config web server (lib.serv.ApplicationServer gives
 * {socket, settings, section name, logger}). Reads one request, answers it and closes.
 *
 * Contract with the config logic: a request for /config/<action> calls the method
 *   public static void <action>(DataSet request, OutputStream out)
 * of the class named by the section's LOGIC_BASE_PATH + "ConfigLogic" (found at run time).
 * request holds the request's parameters (URL query and urlencoded POST body, decoded in UTF-8;
 * an empty DataSet when there are none); the method writes the whole HTTP answer itself (status
 * line, headers, body) to out. No such method gives 404.
 * Other paths are files under the section's DOCS_DIRECTORY; a missing one gives 404.
 */
public class HTTPConnection extends Task {

	public HTTPConnection() {
	}

	public void execute() {
		Socket socket = (Socket)values[0];
		DataSet conf = (DataSet)values[1];
		String section = (String)values[2];
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());

			HTTPHandler handler = new HTTPHandler();
			handler.parseRequest(in, 0, Util.DEFAULT_ENCODING);
			String path = handler.getRequestPath();

			if (path.startsWith("/config/")) {
				DataSet request = handler.getParameters();
				if (request == null) request = new DataSet();
				Method method = null;
				try {
					Class logic = Class.forName(conf.getString(section, "LOGIC_BASE_PATH") + "ConfigLogic");
					method = logic.getMethod(path.substring("/config/".length()), new Class[]{DataSet.class, OutputStream.class});
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
				if (method != null) method.invoke(null, new Object[]{request, out});
				else                notFound(out);
			} else {
				File docs = new File(conf.getString(section, "DOCS_DIRECTORY")).getCanonicalFile();
				File file = new File(docs, path).getCanonicalFile();
				if (file.isFile() && file.getPath().startsWith(docs.getPath() + File.separator)) {
					String data = IOHandler.inputTextFile(file.getPath());
					IOHandler.write(out, "HTTP/1.1 200 OK\r\n"
						+ "Content-Type: " + HTTPHandler.getMimeType(file.getName()) + "\r\n"
						+ "Content-Length: " + data.length() + "\r\n"
						+ "Connection: close\r\n\r\n" + data);
				} else {
					notFound(out);
				}
			}
			out.flush();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
			}
		}
	}

	private static void notFound(OutputStream out) throws Exception {
		String body = "404 Not Found";
		IOHandler.write(out, "HTTP/1.1 404 Not Found\r\n"
			+ "Content-Type: text/plain\r\n"
			+ "Content-Length: " + body.length() + "\r\n"
			+ "Connection: close\r\n\r\n" + body);
	}
}
