/*
 * MIME filter for the document picker: any audio type, plus zip archives under two type names.
 */
package app.audio2;

public abstract class ImportMimeTypes {
   public static final String[] mimeTypes = new String[]{"audio/*", "application/zip", "application/x-zip-compressed"};
}
