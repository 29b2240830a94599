/*
 * Holds the Gson targets for the wiki back end. The outer class is one term with its author,
 * title, content, excerpt and related terms. The nested classes cover topics, term lists, authors
 * and related terms. Only TerminiCorrelati is Parcelable; it reads and writes its two fields in
 * one fixed order.
 */
package it.axa.previsio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Modello Gson di un termine del wiki, con le classi delle altre risposte del wiki. I nomi dei
 * campi sono le chiavi del JSON.
 */
public class WikiData {

	private int id;
	private String post_author;
	private String post_author_name;
	private String post_title;
	private String post_content;
	private String post_excerpt;
	/**
	 * Left null when the reply lacks this key.
	 */
	private ArrayList<TerminiCorrelati> termini_correlati;

	public int getId() {
		return id;
	}

	public String getPost_author() {
		return post_author;
	}

	public String getPost_author_name() {
		return post_author_name;
	}

	public String getPost_title() {
		return post_title;
	}

	public String getPost_content() {
		return post_content;
	}

	public String getPost_excerpt() {
		return post_excerpt;
	}

	public ArrayList<TerminiCorrelati> getTermini_correlati() {
		return termini_correlati;
	}

	/**
	 * A topic (argomentilist).
	 */
	public static class Argomenti {
		private int termId;
		private String name;

		public String getName() {
			return name;
		}

		public int getTermId() {
			return termId;
		}
	}

	/**
	 * A term in a list of terms (getallpost, postperautore).
	 */
	public static class TerminiCollaboratori {
		private int id;
		private String postTitle;

		public int getId() {
			return id;
		}

		public String getPostTitle() {
			return postTitle;
		}
	}

	/**
	 * A term of a topic (postfromarg): the same fields as a term of an author.
	 */
	public static class TerminiArgomenti extends TerminiCollaboratori {
	}

	/**
	 * An author (listacollaboratori).
	 */
	public static class Collaboratori {
		/**
		 * Unlike the int ids of the other classes, this one is a String. The field name must match
		 * the JSON key, so renaming it breaks parsing.
		 */
		private String ID;
		private String user_login;

		public String getID() {
			return ID;
		}

		public String getUser_login() {
			return user_login;
		}
	}

	/**
	 * A related term. Parcelable because the list travels in a Bundle.
	 */
	public static class TerminiCorrelati implements Parcelable {
		private int wp_post_id;
		private String wp_post_title;

		/**
		 * Private, so instances come only from Gson or from CREATOR. It reads in the same order
		 * that writeToParcel writes, int first and then String. Changing one order without the
		 * other mixes up the fields.
		 */
		private TerminiCorrelati(Parcel in) {
			wp_post_id = in.readInt();
			wp_post_title = in.readString();
		}

		public int getWp_post_id() {
			return wp_post_id;
		}

		public String getWp_post_title() {
			return wp_post_title;
		}

		@Override
		public int describeContents() {
			// No field holds a file descriptor, so no flags are reported.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(wp_post_id);
			dest.writeString(wp_post_title);
		}

		public static final Parcelable.Creator<TerminiCorrelati> CREATOR = new Parcelable.Creator<TerminiCorrelati>() {

			@Override
			public TerminiCorrelati createFromParcel(Parcel in) {
				return new TerminiCorrelati(in);
			}

			@Override
			public TerminiCorrelati[] newArray(int size) {
				// Parcel uses this to size an array of entries before filling it.
				return new TerminiCorrelati[size];
			}
		};
	}
}
