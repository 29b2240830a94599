/*
 * Holds the Gson targets for the blog replies: a page of posts, a post's detail with its content
 * and permalink, the comments of a post, and the posts with news for the device token. The classes
 * only expose fields that Gson fills, so a key missing from the JSON leaves its field at zero or
 * null.
 */
package it.axa.previsio.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * Modelli Gson delle risposte del blog. I nomi dei campi sono le chiavi del JSON.
 */
public class BlogData {

	/**
	 * One page of posts (getpostlist).
	 */
	public static class PostList {
		private int found_posts;
		private int posts_per_page;
		/**
		 * Left null, not empty, when the reply has no posts key.
		 */
		private ArrayList<Post> posts;

		public int getFound_posts() {
			return found_posts;
		}

		public int getPosts_per_page() {
			return posts_per_page;
		}

		public ArrayList<Post> getPosts() {
			return posts;
		}
	}

	public static class Post {
		private int id;
		private int comments;
		/**
		 * Gson turns the JSON date into a Date using the date handling of whichever Gson instance
		 * parses the reply.
		 */
		private Date date;
		private String post_author;
		private String thumbnail;
		private String title;
		private String excerpt;

		public int getId() {
			return id;
		}

		public int getComments() {
			return comments;
		}

		public Date getDate() {
			return date;
		}

		public String getPost_author() {
			return post_author;
		}

		public String getThumbnail() {
			return thumbnail;
		}

		public String getTitle() {
			return title;
		}

		public String getExcerpt() {
			return excerpt;
		}
	}

	/**
	 * A post with news for the device (newPostPerToken): type is "new_post" or "new_comment".
	 */
	public static class NewPost {
		private int idPost;
		private String type;

		public int getIdPost() {
			return idPost;
		}

		public String getType() {
			return type;
		}
	}

	/**
	 * Reply of getpostdetail.
	 */
	public static class DettaglioPost {
		/**
		 * This wrapper exists because the reply nests the post under a post key.
		 */
		private PostDetail post;

		public PostDetail getPost() {
			return post;
		}
	}

	/**
	 * A post with its content and permalink (getpostdetail).
	 */
	public static class PostDetail extends Post {
		private String content;
		private String permalink;

		public String getContent() {
			return content;
		}

		public String getPermalink() {
			return permalink;
		}
	}

	/**
	 * Reply of getcomments.
	 */
	public static class CommentList {
		private ArrayList<Comment> comments;

		public ArrayList<Comment> getComments() {
			return comments;
		}
	}

	public static class Comment {
		private int id;
		private int num_replies;
		private String comment_author;
		private Date date;
		private String content;
		/**
		 * The parent id and num_replies are kept as sent. No thread structure is built from them
		 * here.
		 */
		private int comment_parent;

		public int getId() {
			return id;
		}

		public int getNum_replies() {
			return num_replies;
		}

		public String getComment_author() {
			return comment_author;
		}

		public Date getDate() {
			return date;
		}

		public String getContent() {
			return content;
		}

		public int getComment_parent() {
			return comment_parent;
		}
	}
}
