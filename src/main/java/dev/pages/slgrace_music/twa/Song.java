/*
 * Song holds one track's fields, filled by three JSON factories: catalogue cards, radio stream
 * rows and radio programme items. Each factory reads keys with opt defaults, so missing keys give
 * empty strings or zeros instead of throwing. The radio factories set radioItem, which
 * PlaybackService checks to skip play counting and break hooks, and audioUrl() supplies the string
 * PlaybackService hands to the player.
 */
package dev.pages.slgrace_music.twa;

import org.json.JSONObject;

/* One playable track. */
public final class Song {
    /**
     * Stays 0 when the JSON carries no id; PlaybackService only counts plays for non-radio songs
     * with id > 0.
     */
    public int id;
    public String slug = "", title = "", artistName = "", artistHandle = "";
    public String genre = "", category = "", kind = "", artworkKey = "";
    public String audioKey = "", youtubeId = "";
    public int plays, likes, reposts;
    public double durationSec;
    public long createdAt;

    /* Offline: when set, audioUrl() returns this local file path instead of
       the stream URL.  null = normal stream. */
    public String localPath;

    /* Radio items: no DB row, just a direct audio URL. */
    public boolean radioItem;

    public boolean hasAudio() { return audioKey != null && audioKey.length() > 0; }
    public boolean isEmbed()  { return !hasAudio() && youtubeId != null && youtubeId.length() > 0; }
    /**
     * Video when kind is "video", or when an item with no audio key but a YouTube id has a
     * category containing "video" and kind is not "song".
     */
    public boolean isVideo()  { return "video".equals(kind) || (isEmbed() && !"song".equals(kind) && category != null && category.contains("video")); }
    /**
     * For example, kind "podcast" with audio key "x" counts here: isVideo is false and hasAudio is
     * true.
     */
    public boolean isSongKind() { return !isVideo() && (hasAudio() || kind == null || kind.length() == 0 || "song".equals(kind)); }

    /**
     * A non-null localPath always wins over the stream key, so a downloaded track plays from disk.
     */
    public String audioUrl() {
        if (localPath != null) return localPath;
        return Api.mediaUrl(audioKey);
    }
    public String artworkUrl() { return Api.mediaUrl(artworkKey); }
    public String pageUrl() { return "https://tunehall.example/song/" + slug; }

    public static Song fromCard(JSONObject o) {
        // A null object becomes an empty one, so every field takes its default and "Untitled" is
        // the title.
        if (o == null) o = new JSONObject();
        Song s = new Song();
        // Falls back from "id" to "post_id", then to 0.
        s.id = o.optInt("id", o.optInt("post_id", 0));
        s.slug = o.optString("slug", "");
        s.title = o.optString("title", "Untitled");
        s.artistName = o.optString("artist_name", "");
        s.artistHandle = o.optString("artist_handle", "");
        s.genre = o.optString("genre", "");
        s.category = o.optString("category", "");
        s.kind = o.optString("kind", "");
        s.artworkKey = o.optString("artwork_key", "");
        s.audioKey = o.optString("audio_key", o.optString("key", ""));
        s.youtubeId = o.optString("youtube_id", "");
        s.plays = o.optInt("plays", 0);
        s.likes = o.optInt("likes", 0);
        s.reposts = o.optInt("reposts", 0);
        s.durationSec = o.optDouble("duration_sec", 0);
        s.createdAt = o.optLong("created_at", 0);
        return s;
    }

    /* A radio stream row. */
    public static Song fromRadioTrack(JSONObject o) {
        if (o == null) o = new JSONObject();
        Song s = new Song();
        s.id = o.optInt("id", 0);
        s.slug = o.optString("slug", "");
        s.title = o.optString("title", "Tunehall Radio");
        s.artistName = o.optString("artist_name", "");
        s.genre = o.optString("genre", "");
        s.category = o.optString("category", "");
        String au = o.optString("audio_url", "");
        // Strips the media prefix so the key matches other items: "/api/media/abc.mp3" becomes
        // "abc.mp3"; anything else is kept unchanged.
        s.audioKey = au.startsWith("/api/media/") ? au.substring("/api/media/".length()) : au;
        String art = o.optString("artwork_url", "");
        s.artworkKey = art.startsWith("/api/media/") ? art.substring("/api/media/".length()) : art;
        s.plays = o.optInt("plays", 0);
        s.radioItem = true;
        return s;
    }

    /* A radio programme item. */
    public static Song fromProgrammeItem(JSONObject it) {
        if (it == null) it = new JSONObject();
        Song s = new Song();
        s.title = it.optString("title", it.optString("label", "Tunehall Radio"));
        s.artistName = it.optString("artist_name", "Tunehall Radio");
        // Tries "url", then "audio_url", then "src"; only when all are empty does the key-field
        // chain below apply.
        String u = it.optString("url", it.optString("audio_url", it.optString("src", "")));
        if (u.length() == 0) {
            s.audioKey = it.optString("key", it.optString("audio_key", it.optString("segment_key", "")));
        } else if (u.startsWith("/api/media/")) {
            s.audioKey = u.substring("/api/media/".length());
        } else if (u.startsWith("http")) {
            s.audioKey = u;
        } else if (u.startsWith("/")) {
            // Relative paths pass through; the player prefixes the origin.
            s.audioKey = u;
        } else {
            s.audioKey = u;
        }
        String art = it.optString("artwork_url", it.optString("artwork_key", ""));
        s.artworkKey = art.startsWith("/api/media/") ? art.substring("/api/media/".length()) : art;
        // Prefers "post_id" over "id", the reverse of fromCard's order.
        s.id = it.optInt("post_id", it.optInt("id", 0));
        s.radioItem = true;
        return s;
    }
}
