/*
 * Plain data holder with one int id and ten string fields. The feed parsers fill a single instance
 * through the setters and store the result of copy() for each item. The favourites helper adds and
 * returns this same type.
 */
package com.telsavio.tunandroid.entity;

/**
 * One feed item, or one row of the favourites table.
 */
public class Article {

	/**
	 * The parsers shown never call setId, so their items keep id 0.
	 */
	int id;
	/**
	 * Every string starts as "", so an item that lacks an element keeps an empty field rather than
	 * null.
	 */
	String title = "", link = "", image = "", description = "", guid = "", category = "", pubDate = "", comments = "",
			commentRss = "", nbr_Comments = "";

	/**
	 * An independent Article with the same values; the parsers keep a copy of the Article each item
	 * filled.
	 */
	public Article copy() {
		// Strings are immutable, so copying the references field by field already gives an
		// independent object. A later setter on either side leaves the other unchanged.
		Article article = new Article();
		article.id = id;
		article.title = title;
		article.link = link;
		article.image = image;
		article.description = description;
		article.guid = guid;
		article.category = category;
		article.pubDate = pubDate;
		article.comments = comments;
		article.commentRss = commentRss;
		article.nbr_Comments = nbr_Comments;
		return article;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getCommentRss() {
		return commentRss;
	}

	public void setCommentRss(String commentRss) {
		this.commentRss = commentRss;
	}

	public String getNbr_Comments() {
		return nbr_Comments;
	}

	public void setNbr_Comments(String nbr_Comments) {
		this.nbr_Comments = nbr_Comments;
	}
}
