/**
 * Replacement of the blog's back end and of its push-token service (the JSON services under
 * /services/ and the device API under /app3.php/), which cannot be had here. It serves the posts
 * and comments of blog.json and computes every reply from the request: pages of posts, a post by
 * id, approved comments by post and replies by comment, comments submitted from the app kept
 * awaiting approval, and per device token (in memory, seeded with the "devices" of blog.json, the
 * back end's record of this app's token from before) the posts read and subscribed and the news.
 * Post thumbnails are small PNGs drawn from the post id. Dates are the JVM's local time.
 */
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BlogServer {

	private static final String DATE = "yyyy-MM-dd HH:mm:ss";
	private static final String POST_DATE = "dd/MM/yyyy HH:mm";

	/** PHP-like JSON: no HTML escapes, slashes escaped as \/. */
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private static Data sData;

	private BlogServer() {
	}

	static final class Post {
		int id;
		String date, author, title, excerpt, content;
	}

	static final class Comment {
		int id, post, parent;
		String author, email, url, date, content;
		boolean approved;
	}

	/** What the back end knows of one device token: read times by post, subscribed posts. */
	static final class Device {
		Map<Integer, String> read = new HashMap<>();
		Set<Integer> subscribed = new HashSet<>();
	}

	static final class Data {
		int posts_per_page;
		List<Post> posts;
		List<Comment> comments;
		Map<String, Device> devices;
	}

	private interface Reply {
		/** The JSON answer, an Integer for an error status, or null for 404. */
		Object answer(HttpExchange ex, Map<String, String> query) throws IOException;
	}

	static void register(HttpServer server) throws IOException {
		sData = new Gson().fromJson(StubServers.resource("blog.json"), Data.class);
		server.createContext("/services/getpostlist/", ex -> handle(ex, BlogServer::postList));
		server.createContext("/services/getpostdetail/", ex -> handle(ex, BlogServer::postDetail));
		server.createContext("/services/getcomments/", ex -> handle(ex, BlogServer::comments));
		server.createContext("/services/submitcomment/", ex -> handle(ex, BlogServer::submit));
		server.createContext("/app3.php/", ex -> handle(ex, BlogServer::device));
		server.createContext("/thumbnails/", BlogServer::thumbnail);
	}

	private static void handle(HttpExchange ex, Reply reply) throws IOException {
		Object answer;
		synchronized (BlogServer.class) {
			answer = reply.answer(ex, StubServers.params(ex.getRequestURI().getRawQuery()));
		}
		if (answer == null)
			StubServers.sendText(ex, 404, "text/plain", "not found");
		else if (answer instanceof Integer)
			StubServers.sendText(ex, (Integer) answer, "text/plain", "refused");
		else
			StubServers.sendText(ex, 200, "application/json", GSON.toJson(answer).replace("/", "\\/"));
	}

	// ---- /services/ ----

	/** ?pp=N: page N of the posts, newest first; a page past the last is not found. */
	private static Object postList(HttpExchange ex, Map<String, String> q) {
		int page = number(q.getOrDefault("pp", "1"));
		List<Post> posts = sData.posts.stream().sorted(Comparator.comparing((Post p) -> p.date).reversed())
				.collect(Collectors.toList());
		int from = (page - 1) * sData.posts_per_page;
		if (page < 1 || (page > 1 && from >= posts.size()))
			return null;
		List<Map<String, Object>> list = new ArrayList<>();
		for (Post p : posts.subList(from, Math.min(from + sData.posts_per_page, posts.size()))) {
			Map<String, Object> m = postFields(p);
			m.put("thumbnail", "http://" + ex.getRequestHeaders().getFirst("Host") + "/thumbnails/" + p.id + ".png");
			m.put("excerpt", p.excerpt);
			list.add(m);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("found_posts", posts.size());
		answer.put("posts_per_page", sData.posts_per_page);
		answer.put("posts", list);
		return answer;
	}

	/** ?pid=ID: {post: ...}, a null post for an unknown id. */
	private static Object postDetail(HttpExchange ex, Map<String, String> q) {
		Post p = post(number(q.get("pid")));
		Map<String, Object> m = null;
		if (p != null) {
			m = postFields(p);
			m.put("content", p.content);
			m.put("permalink", "http://www.blog.example/?p=" + p.id);
		}
		Map<String, Object> answer = new HashMap<>();
		answer.put("post", m);
		return answer;
	}

	/** ?pid=ID: approved top-level comments of the post; ?cid=ID: approved replies; newest first. */
	private static Object comments(HttpExchange ex, Map<String, String> q) {
		int post = 0, parent = 0;
		if (q.containsKey("pid")) {
			post = number(q.get("pid"));
			if (post(post) == null)
				return null;
		} else {
			Comment c = comment(number(q.get("cid")));
			if (c == null)
				return null;
			post = c.post;
			parent = c.id;
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (Comment c : approved(post, parent)) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("id", c.id);
			m.put("num_replies", approved(post, c.id).size());
			m.put("comment_author", c.author);
			m.put("date", c.date);
			m.put("content", c.content);
			m.put("comment_parent", c.parent);
			list.add(m);
		}
		return Map.of("comments", list);
	}

	/** The texts of the post's comments awaiting approval, as the moderators would see them. */
	public static List<String> awaitingApproval(int post) {
		return sData.comments.stream().filter(c -> c.post == post && !c.approved).map(c -> c.content).collect(Collectors.toList());
	}

	/**
	 * POST form pid, aut_name, aut_email, aut_url, commento, commento_parent: kept awaiting approval;
	 * as WordPress, 409 for a duplicate (same post, parent and text, same name or email).
	 */
	private static Object submit(HttpExchange ex, Map<String, String> q) throws IOException {
		// the form's percent escapes are bytes of the charset its Content-Type names (UTF-8 when none)
		Matcher type = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		Map<String, String> f = StubServers.params(StubServers.readBody(ex), type.find() ? Charset.forName(type.group(1)) : StandardCharsets.UTF_8);
		Comment c = new Comment();
		c.post = number(f.get("pid"));
		c.parent = number(f.getOrDefault("commento_parent", "0"));
		Comment parent = comment(c.parent);
		if (!"POST".equals(ex.getRequestMethod()) || post(c.post) == null || (c.parent != 0 && (parent == null || parent.post != c.post)))
			return null;
		c.author = f.getOrDefault("aut_name", "").trim();
		c.email = f.getOrDefault("aut_email", "").trim();
		c.url = f.getOrDefault("aut_url", "").trim();
		c.content = f.getOrDefault("commento", "").trim();
		if (c.author.isEmpty() || !c.email.contains("@") || c.content.isEmpty())
			return Map.of("result", "error");
		if (sData.comments.stream().anyMatch(o -> o.post == c.post && o.parent == c.parent && o.content.equals(c.content)
				&& (c.author.equals(o.author) || c.email.equalsIgnoreCase(o.email))))
			return 409;
		c.id = sData.comments.stream().mapToInt(o -> o.id).max().orElse(0) + 1;
		c.date = new SimpleDateFormat(DATE).format(new Date());
		c.approved = false;
		sData.comments.add(c);
		return Map.of("result", "awaiting_approval", "id", c.id);
	}

	// ---- /app3.php/ACTION/TOKEN[/PID] ----

	private static Object device(HttpExchange ex, Map<String, String> q) {
		String[] parts = ex.getRequestURI().getPath().split("/");
		if (parts.length < 4)
			return null;
		Device d = sData.devices.computeIfAbsent(parts[3], t -> new Device());
		if (parts[2].equals("newPostPerToken")) {
			// unread posts, then subscribed posts with approved comments newer than their reading
			List<Map<String, Object>> news = new ArrayList<>();
			for (Post p : sData.posts) {
				String read = d.read.get(p.id);
				String type = null;
				if (read == null)
					type = "new_post";
				else if (d.subscribed.contains(p.id) && sData.comments.stream()
						.anyMatch(c -> c.post == p.id && c.approved && c.date.compareTo(read) > 0))
					type = "new_comment";
				if (type != null) {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("idPost", p.id);
					m.put("type", type);
					news.add(m);
				}
			}
			return news;
		}
		Post p = parts.length > 4 ? post(number(parts[4])) : null;
		if (p == null)
			return null;
		if (parts[2].equals("tokenPostconn"))
			d.subscribed.add(p.id);
		else if (parts[2].equals("notifyRead"))
			d.read.put(p.id, new SimpleDateFormat(DATE).format(new Date()));
		else
			return null;
		return Map.of("result", "ok");
	}

	/** /thumbnails/ID.png: a small PNG of one colour, drawn from the post id. */
	private static void thumbnail(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/thumbnails/".length());
		Post p = name.endsWith(".png") ? post(number(name.substring(0, name.length() - 4))) : null;
		if (p == null) {
			StubServers.sendText(ex, 404, "text/plain", "not found");
			return;
		}
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(p.id * 0.15f, 0.6f, 0.8f);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		StubServers.send(ex, 200, "image/png", png.toByteArray());
	}

	// ---- data ----

	private static Map<String, Object> postFields(Post p) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", p.id);
		m.put("comments", sData.comments.stream().filter(c -> c.post == p.id && c.approved).count());
		m.put("date", reformat(p.date));
		m.put("post_author", p.author);
		m.put("title", p.title);
		return m;
	}

	private static List<Comment> approved(int post, int parent) {
		return sData.comments.stream().filter(c -> c.post == post && c.parent == parent && c.approved)
				.sorted(Comparator.comparing((Comment c) -> c.date).reversed()).collect(Collectors.toList());
	}

	private static Post post(int id) {
		return sData.posts.stream().filter(p -> p.id == id).findFirst().orElse(null);
	}

	private static Comment comment(int id) {
		return sData.comments.stream().filter(c -> c.id == id).findFirst().orElse(null);
	}

	private static String reformat(String date) {
		try {
			return new SimpleDateFormat(POST_DATE).format(new SimpleDateFormat(DATE).parse(date));
		} catch (java.text.ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException | NullPointerException e) {
			return -1;
		}
	}
}
