/*
 * Builds full media URLs for one account, looked up by its jid. The user profile is tried first
 * and the suggested profile is used if that lookup finds nothing. Both loaders run the same three
 * steps in this order: fetch the base URI, copy the stored relative paths, then join each path
 * onto the base. All fields are set only in the constructor, and getImageUrl() picks one resolved
 * URL by image type. If the jid is empty, no profile is found, or the base URI is missing, every
 * URL stays null.
 */
package com.elvavo.elvavo.utils.media;

import android.text.TextUtils;

import com.elvavo.database.DBSuggestedProfile;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.type.UserProfile;

import java.net.URI;

public class MediaUrl {
    private String sourceUrl;
    private String coverUrl;
    private String maaiimeThumbnailUrl;
    private String maaiimeVideoUrl;
    private String profileThumbnailUrl;
    private String baseUrl;

    private String sourcePath;
    private String coverPath;
    private String maaiimeThumbnailPath;
    private String maaiimeVideoPath;
    private String profileThumbnailPath;

    public MediaUrl(String jid){
        if (!TextUtils.isEmpty(jid)) {
            // A new context is created for each construction and is used only for the two lookups
            // below.
            ManagedObjectContext moc = new ManagedObjectContext();
            DBUserProfile dbUserProfile = ManagedObjectFactory.UserProfile.findUserProfile(moc, jid, false);

            if (dbUserProfile != null) {
                loadFromUserProfile(dbUserProfile);
            }
            else {
                DBSuggestedProfile dbSuggestedProfile = ManagedObjectFactory.SuggestedProfile.findSuggestedProfile(jid, moc);

                if (dbSuggestedProfile != null) {
                    loadFromSuggestedProfile(dbSuggestedProfile);
                }
            }
        }
    }

    private void loadFromUserProfile(DBUserProfile profile) {
        // The base URL must be loaded before resolveUrls runs, because resolveUrl returns null
        // while baseUrl is empty.
        loadBaseUrl();
        setPathsFromUserProfile(profile);
        resolveUrls();
    }

    private void loadFromSuggestedProfile(DBSuggestedProfile profile) {
        loadBaseUrl();
        setPathsFromSuggestedProfile(profile);
        resolveUrls();
    }

    private void setPathsFromUserProfile(DBUserProfile dbUserProfile) {
        setSourcePath(dbUserProfile.getImage());
        setCoverPath(dbUserProfile.getCoverImage());
        // The thumbnail falls back to the video path only when the thumb is null; an empty thumb
        // string is kept and later resolves to null.
        setMaaiimeThumbnailPath(dbUserProfile.getVideoThumb() == null ? dbUserProfile.getVideo() : dbUserProfile.getVideoThumb());
        setMaaiimeVideoPath(dbUserProfile.getVideo());
        // The source URL and the profile thumbnail both come from the same image field, so they
        // always resolve to the same URL.
        setProfileThumbnailPath(dbUserProfile.getImage());
    }

    private void setPathsFromSuggestedProfile(DBSuggestedProfile dbSuggestedProfile) {
        setSourcePath(dbSuggestedProfile.getImage());
        setCoverPath(dbSuggestedProfile.getCoverImage());
        setMaaiimeThumbnailPath(dbSuggestedProfile.getVideoThumb() == null ? dbSuggestedProfile.getVideo() : dbSuggestedProfile.getVideoThumb());
        setMaaiimeVideoPath(dbSuggestedProfile.getVideo());
        setProfileThumbnailPath(dbSuggestedProfile.getImage());
    }

    private void resolveUrls() {
        setSourceUrl(resolveUrl(sourcePath));
        setCoverUrl(resolveUrl(coverPath));
        setMaaiimeThumbnailUrl(resolveUrl(maaiimeThumbnailPath));
        setMaaiimeVideoUrl(resolveUrl(maaiimeVideoPath));
        setProfileThumbnailUrl(resolveUrl(profileThumbnailPath));
    }

    /**
     * Joins the base and the path with no separator added, after removing one leading slash. For
     * example, base "B/" with path "/x.jpg" gives "B/x.jpg", and base "B" with "x.jpg" gives
     * "Bx.jpg". Returns null if either part is null or empty.
     */
    private String resolveUrl(String sourceUrl) {
        String url = null;

        if (!TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(sourceUrl)) {
            if (sourceUrl.startsWith("/")) {
                sourceUrl = sourceUrl.substring(1);
            }

            url = baseUrl + sourceUrl;
        }

        return url;
    }

    private void loadBaseUrl() {
        URI baseUri = ManagedObjectFactory.UserProfile.getMfsUri();

        // If the factory has no base URI, baseUrl stays null and every resolved URL is null.
        if (baseUri != null) {
            baseUrl = baseUri.toString();
        }
    }

    private void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    private void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    private void setMaaiimeThumbnailPath(String maaiimeThumbnailPath) {
        this.maaiimeThumbnailPath = maaiimeThumbnailPath;
    }

    private void setMaaiimeVideoPath(String maaiimeVideoPath) {
        this.maaiimeVideoPath = maaiimeVideoPath;
    }

    private void setProfileThumbnailPath(String profileThumbnailPath) {
        this.profileThumbnailPath = profileThumbnailPath;
    }

    private void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    private void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    private void setMaaiimeThumbnailUrl(String maaiimeThumbnailUrl) {
        this.maaiimeThumbnailUrl = maaiimeThumbnailUrl;
    }

    private void setMaaiimeVideoUrl(String maaiimeVideoUrl) {
        this.maaiimeVideoUrl = maaiimeVideoUrl;
    }

    private void setProfileThumbnailUrl(String profileThumbnailUrl) {
        this.profileThumbnailUrl = profileThumbnailUrl;
    }

    /**
     * Returns null for a type whose URL was never resolved. Because this is a switch on an enum, a
     * null type throws NullPointerException.
     */
    public String getImageUrl(UserProfile.ProfileImageType type) {
        String url = null;

        switch (type) {
            case source:
                url = sourceUrl;
                break;
            case profile_cover:
                url = coverUrl;
                break;
            case maaiime_thumbnail:
                url = maaiimeThumbnailUrl;
                break;
            case maaiime_video:
                url = maaiimeVideoUrl;
                break;
            case profile_thumbnail:
                url = profileThumbnailUrl;
                break;
        }

        return url;
    }


}
