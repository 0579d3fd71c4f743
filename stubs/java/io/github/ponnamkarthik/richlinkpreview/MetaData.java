/*
 * Stand-in for RichLinkPreview (io.github.ponnamkarthik:richlinkpreview), which no registry here
 * serves. What RichPreview read from a page: its title, description, image and site name.
 */
package io.github.ponnamkarthik.richlinkpreview;

public class MetaData {
    private String url = "";
    private String title = "";
    private String description = "";
    private String imageurl = "";
    private String sitename = "";

    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public String getImageurl() {
        return imageurl;
    }

    void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getSitename() {
        return sitename;
    }

    void setSitename(String sitename) {
        this.sitename = sitename;
    }
}
