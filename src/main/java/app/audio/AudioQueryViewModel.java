/*
 * Turns the pending Flutter method call held in PluginProvider into the parts of a MediaStore
 * audio search, then starts that search. The call's integer "withType" picks a content URI and a
 * projection, its integer "args" picks a LIKE selection column, and its "argsVal" becomes the
 * search value wrapped in wildcards. All of these go into public fields, and an ItemFetcher is
 * then launched on the view model's coroutine scope with this view model and the captured result.
 * PluginProvider's callRef, resultRef and contextRef must all be set before startQuery runs.
 */
package app.audio;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.lifecycle.ViewModelKt;
import androidx.lifecycle.ViewModel;

import com.lucasjosino.on_audio_query.PluginProvider;

import java.util.HashMap;
import java.util.Objects;

import io.flutter.plugin.common.MethodCall;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class AudioQueryViewModel extends ViewModel {
    public ContentResolver resolver;
    public Uri contentUri;
    public String argsKey;
    public String argsValue;
    public final HashMap cache = new HashMap(12);
    public String[] argsKeyValues;

    /**
     * argsKeyValues starts as an empty array, so it is non-null until a query changes it.
     */
    public AudioQueryViewModel() {
        super();
        this.argsKeyValues = new String[0];
    }

    /**
     * The equality checks below rely on this being the same URI that withType 0 selects.
     */
    public static final Uri AUDIO_MEDIA_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /**
     * Query audios.<br>
     * Uses [ContentResolver]
     */
    public final void startQuery() {
        // Everything runs inside one try block, so checked Exceptions from the switch defaults
        // reach the caller through sneakyThrow, even though the method declares no throws.
        try {
            final MethodCall call;
            Result result;
            Context ctx;
            ContentResolver cr;
            Uri uri;
            int type;
            int args;
            String argsKeyTyped;
            // Each prerequisite is checked in turn; a null one throws, and the
            // method returns before any field is set.
            call = PluginProvider.callRef;
            if (call == null) {
                Intrinsics.throwUninitializedPropertyAccessException("callRef");
                return;
            }
            result = PluginProvider.resultRef;
            if (result == null) {
                Intrinsics.throwUninitializedPropertyAccessException("resultRef");
                return;
            }
            ctx = (Context) PluginProvider.contextRef.get();
            if (ctx == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contextRef");
                return;
            }

            // The resolver is stored before any argument is parsed, so it stays set even when a
            // later argument is rejected.
            cr = ctx.getContentResolver();
            this.resolver = cr;


            // ----- withType -----
            Object withType;
            withType = call.argument("withType");
            // withType must arrive as a Number: null causes a NullPointerException and any other
            // type a ClassCastException. For example, 2 selects the Playlists URI.
            type = ((Number) withType).intValue();
            switch (type) {
                case 0:
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                case 1:
                    uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                    break;
                case 2:
                    uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                    break;
                case 3:
                    uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
                    break;
                case 4:
                    uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
                    break;
                default:
                    throw new Exception("[checkWithFiltersType] value don't exist!");
            }
            this.contentUri = uri;

            // ----- argsVal -----
            Object argsVal;
            argsVal = call.argument("argsVal");
            this.argsValue = (String) argsVal;

            // Wrapped in wildcards for the LIKE selection.
            this.argsValue = "%" + this.argsValue + '%';

            // Albums leave argsKeyValues null. contentUri is always one of the five URIs set
            // above, so the trailing songProjection() is reached only for songs.
            this.argsKeyValues = this.contentUri.equals(AUDIO_MEDIA_URI) ? Projections.songProjection()
                    : this.contentUri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI) ? null
                    : this.contentUri.equals(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI) ? Projections.playlistProjection
                    : this.contentUri.equals(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI) ? Projections.artistProjection
                    : this.contentUri.equals(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI) ? Projections.genreProjection : Projections.songProjection();

            // ----- argsKey -----
            if (this.contentUri.equals(AUDIO_MEDIA_URI)) {
                Object audioArgs = call.argument("args");
                args = ((Number) audioArgs).intValue();
                switch (args) {
                    case 0:
                        argsKeyTyped = "title like ?";
                        break;
                    case 1:
                        argsKeyTyped = "_display_name like ?";
                        break;
                    case 2:
                        argsKeyTyped = "album like ?";
                        break;
                    case 3:
                        argsKeyTyped = "artist like ?";
                        break;
                    default:
                        throw new Exception("[checkSongsArgs] value don't exist!");
                }

            } else if (this.contentUri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI)) {
                Object albumsArgs = call.argument("args");
                args = ((Number) albumsArgs).intValue();
                switch (args) {
                    case 0:
                        argsKeyTyped = "album like ?";
                        break;
                    case 1:
                        argsKeyTyped = "artist like ?";
                        break;
                    default:
                        throw new Exception("[checkAlbumsArgs] value don't exist!");
                }

            } else if (this.contentUri.equals(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI)) {
                Object playlistsArgs = call.argument("args");
                args = ((Number) playlistsArgs).intValue();
                switch (args) {
                    case 0:
                        argsKeyTyped = "name like ?";
                        break;
                    default:
                        throw new Exception("[checkPlaylistsArgs] value don't exist!");
                }

            } else if (this.contentUri.equals(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI)) {
                Object artistsArgs = call.argument("args");
                args = ((Number) artistsArgs).intValue();
                switch (args) {
                    case 0:
                        argsKeyTyped = "artist like ?";
                        break;
                    default:
                        throw new Exception("[checkArtistsArgs] value don't exist!");
                }

            } else if (this.contentUri.equals(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI)) {
                Object genresArgs = call.argument("args");
                args = ((Number) genresArgs).intValue();
                switch (args) {
                    case 0:
                        argsKeyTyped = "name like ?";
                        break;
                    default:
                        throw new Exception("[checkGenresArgs] value don't exist!");
                }

            } else {
                throw new Exception("[argsKey] returned null. Report this issue on [on_audio_query] GitHub.");
            }

            // argsKey is assigned last. If args is rejected, contentUri, argsValue and
            // argsKeyValues have already changed while argsKey still holds its previous value.
            this.argsKey = argsKeyTyped;

            Objects.toString(this.contentUri);

            // launch with CoroutineStart.DEFAULT only schedules the work, so startQuery returns
            // before the fetch runs. The result is the local value captured above, so a later
            // change to resultRef does not redirect it. viewModelScope is cancelled when the view
            // model is cleared.
            BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new ItemFetcher(this, result, 9).invoke(scope, continuation));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
