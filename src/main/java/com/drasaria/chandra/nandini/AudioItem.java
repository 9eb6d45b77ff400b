/*
 * The playlist track as data. It holds its uri, display texts, optional tags and MediaType, and
 * can be parcelled between components. Identity checks go through isSameAs and areSame. These
 * compare type, uri and title only and treat the EMPTY placeholder as matching nothing but itself
 * by reference.
 */
package com.drasaria.chandra.nandini;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: a bundled asset, a remote file, a live stream or a podcast feed entry. */
public class AudioItem implements Parcelable {

    /** The kind of track, from the playlist's track_types array. */
    public enum MediaType {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Matches names ignoring case and surrounding spaces. " Stream " gives STREAM; "video" and
         * null both give ASSET.
         */
        public static MediaType fromString(String type) {
            if (type != null) {
                for (MediaType mediaType : values()) {
                    if (mediaType.name().equalsIgnoreCase(type.trim())) {
                        return mediaType;
                    }
                }
            }
            return ASSET;
        }
    }

    /**
     * Placeholder returned by empty(). Its uri and title are null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, MediaType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public MediaType type;

    /**
     * artist, album and year start null and are set afterwards.
     */
    public AudioItem(String uri, String title, String description, MediaType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == MediaType.ASSET;
    }

    public boolean isDownloadable() {
        return type == MediaType.FILE;
    }

    /** A remote track's URL is worth appending to the share text; a bundled file's name is not. */
    public boolean shouldShareUrl() {
        // The "http" prefix covers https too. A null uri or a bundled asset is never shared.
        return !isAsset() && (uri != null) && uri.startsWith("http");
    }

    /** The placeholder matches nothing, itself included. */
    public boolean isSameAs(AudioItem other) {
        // Description and tags are ignored. TextUtils.equals treats two nulls as equal, so two
        // FILE items with null uri and title match.
        return (other != null) && (this != EMPTY) && (other != EMPTY) && (type == other.type)
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Checking a == b first makes areSame(EMPTY, EMPTY) and areSame(null, null) true, even
        // though isSameAs is false for EMPTY.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be set before parcelling, since its name is written.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in write order. type starts null and is restored from its name on
            // the last read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = MediaType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
