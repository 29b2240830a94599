/**
 * Replacement of the wiki back end (the glossary's JSON services on wiki.example, service.example
 * and glossary.example, which all reach this one server through stubs/hosts). It serves the terms,
 * topics and authors of stubs/wiki.json: the home's three terms (editors' pick, most recent, most
 * viewed, views being counted by /show and /searchkw), topics and their terms, every term, one
 * term, the search over titles and contents (case and accents aside), the authors, an author's
 * card as HTML and an author's terms. Terms marked as drafts are served by none of them, though
 * another term may name one as related. JSON is written with slashes and non-ASCII characters
 * escaped, as the app's rewrite of "external:" links into "http:" links expects.
 */
package stubs;

import java.io.IOException;
import java.text.Collator;
import java.text.Normalizer;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

final class WikiServer {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

	static final class Data {
		List<Topic> topics;
		List<Author> authors;
		List<Term> terms;
	}

	static final class Topic {
		int termId;
		String name;
	}

	static final class Author {
		String ID;
		String user_login;
		String name;
		String role;
		String bio;
	}

	static final class Term {
		int id;
		String title;
		String author;
		int[] topics;
		int[] related;
		String date;
		int views;
		boolean pick;
		boolean draft;
		String excerpt;
		String content;
	}

	private static Data data;

	private WikiServer() {
	}

	static void register(HttpServer server) throws IOException {
		data = new Gson().fromJson(StubServers.resource("wiki.json"), Data.class);
		server.createContext("/wikihp", exact(ex -> sendJson(ex, home())));
		server.createContext("/argomentilist", exact(ex -> {
			JsonArray outer = new JsonArray();
			outer.add(new Gson().toJsonTree(data.topics));
			sendJson(ex, outer);
		}));
		server.createContext("/postfromarg/", ex -> {
			Integer topic = number(ex, "/postfromarg/");
			if (topic == null || data.topics.stream().noneMatch(t -> t.termId == topic))
				StubServers.sendText(ex, 404, "text/plain", "no such topic");
			else
				sendJson(ex, titles(t -> contains(t.topics, topic)));
		});
		server.createContext("/getallpost", exact(ex -> sendJson(ex, titles(t -> true))));
		server.createContext("/show/", ex -> {
			Integer id = number(ex, "/show/");
			Term term = id == null ? null : term(id);
			if (term == null) {
				StubServers.sendText(ex, 404, "text/plain", "no such term");
				return;
			}
			view(term);
			sendJson(ex, full(term));
		});
		server.createContext("/searchkw/", ex -> {
			String kw = fold(ex.getRequestURI().getPath().substring("/searchkw/".length()));
			JsonArray found = new JsonArray();
			for (Term t : sorted(published(), t -> kw.length() > 0
					&& (fold(t.title).contains(kw) || fold(t.content.replaceAll("<[^>]*>", " ")).contains(kw)))) {
				view(t);
				found.add(full(t));
			}
			sendJson(ex, found);
		});
		server.createContext("/listacollaboratori", exact(ex -> {
			JsonArray list = new JsonArray();
			data.authors.stream().sorted(Comparator.comparing(a -> a.user_login)).forEach(a -> {
				JsonObject o = new JsonObject();
				o.addProperty("ID", a.ID);
				o.addProperty("user_login", a.user_login);
				list.add(o);
			});
			sendJson(ex, list);
		}));
		server.createContext("/schedaAutore/", ex -> {
			Author a = author(ex, "/schedaAutore/");
			if (a == null)
				StubServers.sendText(ex, 404, "text/plain", "no such author");
			else
				StubServers.sendText(ex, 200, "text/html", ascii("<div class=\"scheda-autore\"><h2>" + a.name
						+ "</h2><p class=\"ruolo\">" + a.role + "</p><p>" + a.bio + "</p><p class=\"termini\">Termini scritti: "
						+ published().stream().filter(t -> t.author.equals(a.ID)).count() + "</p></div>", true));
		});
		server.createContext("/postperautore/", ex -> {
			Author a = author(ex, "/postperautore/");
			if (a == null)
				StubServers.sendText(ex, 404, "text/plain", "no such author");
			else
				sendJson(ex, titles(t -> t.author.equals(a.ID)));
		});
	}

	/** Editors' pick (the most recent of the picked terms), most recent, most viewed (ties: the more recent). */
	private static synchronized JsonArray home() {
		Comparator<Term> byDate = Comparator.comparing(t -> OffsetDateTime.parse(t.date, DATE).toInstant());
		List<Term> terms = published();
		JsonArray home = new JsonArray();
		terms.stream().filter(t -> t.pick).max(byDate).ifPresent(t -> home.add(full(t)));
		home.add(full(terms.stream().max(byDate).get()));
		home.add(full(terms.stream().max(Comparator.<Term>comparingInt(t -> t.views).thenComparing(byDate)).get()));
		return home;
	}

	private static synchronized void view(Term term) {
		term.views++;
	}

	private static List<Term> published() {
		return data.terms.stream().filter(t -> !t.draft).collect(Collectors.toList());
	}

	private static Term term(int id) {
		return published().stream().filter(t -> t.id == id).findFirst().orElse(null);
	}

	/** The terms that match, by title (Italian order). */
	private static List<Term> sorted(List<Term> terms, Predicate<Term> filter) {
		Collator collator = Collator.getInstance(Locale.ITALIAN);
		return terms.stream().filter(filter).sorted((a, b) -> collator.compare(a.title, b.title)).collect(Collectors.toList());
	}

	private static JsonArray titles(Predicate<Term> filter) {
		JsonArray list = new JsonArray();
		for (Term t : sorted(published(), filter)) {
			JsonObject o = new JsonObject();
			o.addProperty("id", t.id);
			o.addProperty("postTitle", t.title);
			list.add(o);
		}
		return list;
	}

	private static JsonObject full(Term t) {
		JsonObject o = new JsonObject();
		o.addProperty("id", t.id);
		o.addProperty("post_author", t.author);
		o.addProperty("post_author_name", data.authors.stream().filter(a -> a.ID.equals(t.author)).findFirst().get().name);
		o.addProperty("post_title", t.title);
		o.addProperty("post_content", t.content);
		o.addProperty("post_excerpt", t.excerpt);
		o.addProperty("post_date", t.date);
		JsonArray related = new JsonArray();
		for (int id : t.related) {
			JsonObject r = new JsonObject();
			r.addProperty("wp_post_id", id);
			r.addProperty("wp_post_title", data.terms.stream().filter(x -> x.id == id).findFirst().get().title);
			related.add(r);
		}
		o.add("termini_correlati", related);
		return o;
	}

	/** Lower case, accents dropped. */
	private static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
	}

	private static boolean contains(int[] values, int value) {
		for (int v : values)
			if (v == value)
				return true;
		return false;
	}

	private static Integer number(HttpExchange ex, String prefix) {
		String rest = ex.getRequestURI().getPath().substring(prefix.length());
		return rest.matches("\\d{1,9}") ? Integer.valueOf(rest) : null;
	}

	private static Author author(HttpExchange ex, String prefix) {
		String id = ex.getRequestURI().getPath().substring(prefix.length());
		return data.authors.stream().filter(a -> a.ID.equals(id)).findFirst().orElse(null);
	}

	/** Answers only the context's own path; anything longer is not found. */
	private static HttpHandler exact(HttpHandler handler) {
		return ex -> {
			if (ex.getRequestURI().getPath().equals(ex.getHttpContext().getPath()))
				handler.handle(ex);
			else
				StubServers.sendText(ex, 404, "text/plain", "not found");
		};
	}

	private static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		StubServers.sendText(ex, 200, "application/json", ascii(gson.toJson(json).replace("/", "\\/"), false));
	}

	/** Non-ASCII characters as JSON escapes (\u00e0) or HTML entities (&#224;). */
	private static String ascii(String s, boolean html) {
		StringBuilder out = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c < 128)
				out.append(c);
			else
				out.append(html ? "&#" + (int) c + ";" : String.format("\\u%04x", (int) c));
		}
		return out.toString();
	}
}
