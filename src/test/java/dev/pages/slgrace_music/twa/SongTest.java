/*
 * Tests how Song is built from JSON by fromCard, fromRadioTrack and fromProgrammeItem. The built
 * song then supplies the media, artwork and page URLs and the kind checks that say whether it is a
 * song, a video or an embed.
 */
package dev.pages.slgrace_music.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongTest {
    private static JSONObject json(String s) throws Exception { return new JSONObject(s); }

    /**
     * The audio key is joined to the API media path, an artwork key that starts with a slash is
     * resolved against the site root, and the slug forms the song page URL. Once localPath is set,
     * audioUrl returns it instead of the network URL.
     */
    @Test public void cardFromTheApiBecomesAPlayableSong() throws Exception {
        Song s = Song.fromCard(json("{\"id\": 7, \"slug\": \"grace\", \"title\": \"Grace\", \"audio_key\": \"a/grace.mp3\", \"artwork_key\": \"/art/grace.jpg\"}"));
        assertEquals(7, s.id);
        assertTrue(s.hasAudio() && s.isSongKind());
        assertEquals("https://music.example/api/media/a/grace.mp3", s.audioUrl());
        assertEquals("https://music.example/art/grace.jpg", s.artworkUrl());
        assertEquals("https://tunehall.example/song/grace", s.pageUrl());
        s.localPath = "/data/songs/7.mp3";
        assertEquals("/data/songs/7.mp3", s.audioUrl());
    }

    /**
     * post_id stands in for a missing id and key for a missing audio_key; the title defaults to
     * Untitled, and a null card still yields a Song with id 0.
     */
    @Test public void cardFallsBackToPostIdKeyAndUntitled() throws Exception {
        Song s = Song.fromCard(json("{\"post_id\": 9, \"key\": \"k.mp3\"}"));
        assertEquals(9, s.id);
        assertEquals("k.mp3", s.audioKey);
        assertEquals("Untitled", s.title);
        assertEquals(0, Song.fromCard(null).id);
    }

    /**
     * The "/api/media/" prefix is stripped so audioKey is relative; an absolute artwork URL is
     * kept unchanged, and the song is marked as a radio item.
     */
    @Test public void radioTrackStripsTheMediaPrefix() throws Exception {
        Song s = Song.fromRadioTrack(json("{\"audio_url\": \"/api/media/r/one.mp3\", \"artwork_url\": \"https://x.example/a.jpg\"}"));
        assertEquals("r/one.mp3", s.audioKey);
        assertEquals("https://x.example/a.jpg", s.artworkKey);
        assertTrue(s.radioItem);
    }

    /**
     * The audio source is taken in this order: url, then audio_url, src, key, audio_key and
     * segment_key. Only audio_url loses its media prefix; src stays as given. When both post_id
     * and id are present, post_id is used.
     */
    @Test public void programmeItemLooksUpUrlsBeforeKeys() throws Exception {
        assertEquals("u.mp3", Song.fromProgrammeItem(json("{\"url\": \"u.mp3\", \"audio_url\": \"a.mp3\", \"key\": \"k.mp3\"}")).audioKey);
        assertEquals("a.mp3", Song.fromProgrammeItem(json("{\"audio_url\": \"/api/media/a.mp3\", \"src\": \"s.mp3\"}")).audioKey);
        assertEquals("/live/s.mp3", Song.fromProgrammeItem(json("{\"src\": \"/live/s.mp3\", \"key\": \"k.mp3\"}")).audioKey);
        assertEquals("k.mp3", Song.fromProgrammeItem(json("{\"key\": \"k.mp3\", \"audio_key\": \"ak.mp3\"}")).audioKey);
        assertEquals("ak.mp3", Song.fromProgrammeItem(json("{\"audio_key\": \"ak.mp3\", \"segment_key\": \"sk.mp3\"}")).audioKey);
        Song seg = Song.fromProgrammeItem(json("{\"segment_key\": \"sk.mp3\", \"post_id\": 4, \"id\": 5}"));
        assertEquals("sk.mp3", seg.audioKey);
        assertEquals(4, seg.id);
    }

    /**
     * youtube_id makes an embed, and the music-video category makes it a video unless kind is
     * song. kind video marks a video, and a podcast counts as a song kind only when it has an
     * audio key.
     */
    @Test public void kindsTellSongsVideosAndEmbedsApart() throws Exception {
        Song embed = Song.fromCard(json("{\"youtube_id\": \"yt1\", \"category\": \"music-video\"}"));
        assertTrue(embed.isEmbed() && embed.isVideo());
        assertFalse(embed.isSongKind());
        Song embedSong = Song.fromCard(json("{\"youtube_id\": \"yt1\", \"category\": \"music-video\", \"kind\": \"song\"}"));
        assertFalse(embedSong.isVideo());
        assertTrue(embedSong.isSongKind());
        assertTrue(Song.fromCard(json("{\"kind\": \"video\", \"audio_key\": \"v.mp3\"}")).isVideo());
        assertFalse(Song.fromCard(json("{\"kind\": \"podcast\"}")).isSongKind());
        assertTrue(Song.fromCard(json("{\"kind\": \"podcast\", \"audio_key\": \"p.mp3\"}")).isSongKind());
    }
}
