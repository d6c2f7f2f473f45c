/*
 * Lists the MediaStore columns that searches project for songs, playlists, artists and genres. The
 * song list comes from a method that builds a new array on each call. The playlist, artist and
 * genre lists are static arrays that every caller shares.
 */
package app.audio;

import android.provider.MediaStore;

/** The columns that a search answers for each collection; albums answer all of theirs. */
public final class Projections {
    private Projections() {
    }

    /**
     * Because a new array is returned on every call, a caller can change its copy without
     * affecting later searches.
     */
    public static String[] songProjection() {
        return new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.IS_MUSIC,
        };
    }

    /**
     * This is one shared array instance, so writing an element here would change the projection of
     * every later playlist search.
     */
    public static final String[] playlistProjection = {
        MediaStore.Audio.Playlists._ID,
        MediaStore.Audio.Playlists.NAME,
        MediaStore.Audio.Playlists.DATA,
        MediaStore.Audio.Playlists.DATE_ADDED,
        MediaStore.Audio.Playlists.DATE_MODIFIED,
    };

    public static final String[] artistProjection = {
        MediaStore.Audio.Artists._ID,
        MediaStore.Audio.Artists.ARTIST,
        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
        MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
    };

    public static final String[] genreProjection = {
        MediaStore.Audio.Genres._ID,
        MediaStore.Audio.Genres.NAME,
    };
}
