/*
 * An immutable value object for one moment of playback state. It holds three timing values plus a
 * duration and a content duration, and two parallel item, index and track-group groups, one for
 * the media and one for the period. equals and hashCode both cover all ten fields, so two
 * snapshots built from identical values compare equal and hash alike.
 */
package app.playback;

import java.util.Arrays;
import java.util.Objects;

import androidx.media3.common.MediaItem;

import androidx.media3.exoplayer.source.TrackGroupArray;

public final class PlayerSnapshot {
    public final long bufferedPositionMs;
    public final long contentDurationMs;
    public final long durationMs;
    public final MediaItem mediaItem;
    public final int mediaIndex;
    public final TrackGroupArray trackGroups;
    public final MediaItem periodItem;
    public final int periodIndex;
    public final TrackGroupArray periodTrackGroups;
    public final long positionMs;

    /**
     * The parameter order differs from the field declaration order, and several neighbouring
     * parameters share a type. Callers must pass values by position with care, because swapping
     * two longs or two MediaItems compiles without error.
     */
    public PlayerSnapshot(long positionMs, MediaItem mediaItem, int mediaIndex, TrackGroupArray trackGroups, long bufferedPositionMs, MediaItem periodItem, int periodIndex, TrackGroupArray periodTrackGroups, long durationMs, long contentDurationMs) {
        this.positionMs = positionMs;
        this.mediaItem = mediaItem;
        this.mediaIndex = mediaIndex;
        this.trackGroups = trackGroups;
        this.bufferedPositionMs = bufferedPositionMs;
        this.periodItem = periodItem;
        this.periodIndex = periodIndex;
        this.periodTrackGroups = periodTrackGroups;
        this.durationMs = durationMs;
        this.contentDurationMs = contentDurationMs;
    }

    /**
     * The cheap primitive comparisons run before the object ones. Objects.equals lets two null
     * items or track groups count as equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        PlayerSnapshot that = (PlayerSnapshot) obj;
        return this.positionMs == that.positionMs && this.mediaIndex == that.mediaIndex && this.bufferedPositionMs == that.bufferedPositionMs && this.periodIndex == that.periodIndex && this.durationMs == that.durationMs && this.contentDurationMs == that.contentDurationMs && Objects.equals(this.mediaItem, that.mediaItem) && Objects.equals(this.trackGroups, that.trackGroups) && Objects.equals(this.periodItem, that.periodItem) && Objects.equals(this.periodTrackGroups, that.periodTrackGroups);
    }

    /**
     * Arrays.hashCode boxes each value and hashes a null field as 0. Any change to the fields must
     * update both this array and equals to keep them consistent.
     */
    @Override
    public final int hashCode() {
        Object[] values = {
                this.positionMs, this.mediaItem, this.mediaIndex, this.trackGroups,
                this.bufferedPositionMs, this.periodItem, this.periodIndex,
                this.periodTrackGroups, this.durationMs, this.contentDurationMs
        };
        return Arrays.hashCode(values);
    }
}
