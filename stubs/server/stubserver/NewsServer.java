package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Stand-in for the news service (newskit.hostname; development: http://localhost:8002). Serves the
 * entries of data/news.json for a bundle id, with icon_url pointing at the icons it serves, and
 * records read marks and push registrations:
 * GET /apps/{bundle}/entries, POST /apps/{bundle}/entries/{id}/read,
 * POST /apps/{bundle}/devices (form field registration_id), GET /icons/{file}.
 */
public class NewsServer{
	private final HttpServer server;
	private final JSONObject data;
	private final Set<String> icons = new HashSet<String>();
	/**
	 * "bundle/entry id" of each entry marked read.
	 */
	private final Set<String> readMarks = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * "bundle/registration id" of each device registered for push.
	 */
	private final Set<String> registrations = Collections.synchronizedSet(new HashSet<String>());

	private NewsServer(int port) throws IOException, JSONException{
		try(InputStream in = NewsServer.class.getResourceAsStream("/news.json")){
			data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
		for(Iterator<String> bundles = data.keys(); bundles.hasNext();){
			JSONArray entries = data.getJSONArray(bundles.next());
			for(int i = 0; i < entries.length(); i++){
				icons.add(entries.getJSONObject(i).getString("icon"));
			}
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler(){
			public void handle(HttpExchange exchange) throws IOException{
				try{
					route(exchange);
				}catch(JSONException e){
					send(exchange, 500, e.getMessage().getBytes("UTF-8"), "text/plain");
				}finally{
					exchange.close();
				}
			}
		});
		server.start();
	}

	public static NewsServer start(int port) throws IOException, JSONException{
		return new NewsServer(port);
	}

	public void stop(){
		server.stop(0);
	}

	public Set<String> getReadMarks(){
		return readMarks;
	}

	public Set<String> getRegistrations(){
		return registrations;
	}

	private void route(HttpExchange exchange) throws IOException, JSONException{
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		String method = exchange.getRequestMethod();
		if(path.length == 2 && path[0].equals("icons") && icons.contains(path[1]) && method.equals("GET")){
			try(InputStream in = NewsServer.class.getResourceAsStream("/" + path[1])){
				send(exchange, 200, in.readAllBytes(), "image/png");
			}
			return;
		}
		JSONArray entries = path.length >= 3 && path[0].equals("apps") ? data.optJSONArray(path[1]) : null;
		if(entries == null){
			send(exchange, 404, null, null);
		}else if(path.length == 3 && path[2].equals("entries") && method.equals("GET")){
			JSONArray served = new JSONArray();
			for(int i = 0; i < entries.length(); i++){
				JSONObject entry = new JSONObject(entries.getJSONObject(i).toString());
				entry.put("icon_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/icons/" + entry.remove("icon"));
				served.put(entry);
			}
			send(exchange, 200, served.toString().getBytes("UTF-8"), "application/json");
		}else if(path.length == 5 && path[2].equals("entries") && path[4].equals("read") && method.equals("POST") && hasEntry(entries, path[3])){
			readMarks.add(path[1] + "/" + path[3]);
			send(exchange, 200, null, null);
		}else if(path.length == 3 && path[2].equals("devices") && method.equals("POST")){
			String id = EssenceServer.params(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).get("registration_id");
			if(id != null){
				registrations.add(path[1] + "/" + id);
			}
			send(exchange, 200, null, null);
		}else{
			send(exchange, 404, null, null);
		}
	}

	private static boolean hasEntry(JSONArray entries, String id) throws JSONException{
		for(int i = 0; i < entries.length(); i++){
			if(entries.getJSONObject(i).getString("id").equals(id)){
				return true;
			}
		}
		return false;
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException{
		if(contentType != null){
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if(body != null){
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
