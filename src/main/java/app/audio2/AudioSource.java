/*
 * Capture source values; ByteWriteTask and ServiceRunnable act only when the plugin's source is
 * INTERNAL.
 */
package app.audio2;

public enum AudioSource {
   NONE,
   MIC,
   INTERNAL
}
