/*
 * Plain holder for one file's duration, creation and name strings, stored as given.
 */
package translator.music.olgo.musictranslator;

public class FilesInfo {
    String duration;
    String created;
    String name;

    public FilesInfo(String duration, String created, String name) {
        this.duration = duration;
        this.created = created;
        this.name = name;
    }
}
