package app.playback;

import java.util.Arrays;

import p1.e0_2;

import w0.p0_2;

/**
 * Immutable value. Equality and hashing cover all ten fields, so adding a field means updating
 * both equals and hashCode.
 */
public final class PlayerSnapshot {
    public final long bufferedPositionMs;
    public final long contentDurationMs;
    public final long durationMs;
    public final p0_2 mediaItem;
    public final int mediaIndex;
    public final e0_2 trackGroups;
    public final p0_2 periodItem;
    public final int periodIndex;
    public final e0_2 periodTrackGroups;
    public final long positionMs;

    public PlayerSnapshot(long positionMs, p0_2 mediaItem, int mediaIndex, e0_2 trackGroups, long bufferedPositionMs, p0_2 periodItem, int periodIndex, e0_2 periodTrackGroups, long durationMs, long contentDurationMs) {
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

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        PlayerSnapshot that = (PlayerSnapshot) obj;
        // The cheap primitive comparisons run first, and the object fields are compared only when
        // all of them match.
        return this.positionMs == that.positionMs && this.mediaIndex == that.mediaIndex && this.bufferedPositionMs == that.bufferedPositionMs && this.periodIndex == that.periodIndex && this.durationMs == that.durationMs && this.contentDurationMs == that.contentDurationMs && o9.h_2.t(this.mediaItem, that.mediaItem) && o9.h_2.t(this.trackGroups, that.trackGroups) && o9.h_2.t(this.periodItem, that.periodItem) && o9.h_2.t(this.periodTrackGroups, that.periodTrackGroups);
    }

    @Override
    public final int hashCode() {
        // The long and int fields are boxed here. Arrays.hashCode treats null elements as 0, so
        // null items or track groups still hash.
        Object[] values = {
                this.positionMs, this.mediaItem, this.mediaIndex, this.trackGroups,
                this.bufferedPositionMs, this.periodItem, this.periodIndex,
                this.periodTrackGroups, this.durationMs, this.contentDurationMs
        };
        return Arrays.hashCode(values);
    }
}
