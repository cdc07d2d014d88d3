/*
 * Plain holder for one set of labelled note strings plus a time split into integer minutes and
 * fractional seconds.
 */
package translator.music.olgo.musictranslator;

public class TonesObject {
    double sec;
    int min;
    public String bass;
    public String strongest;
    public String others;
    public String melody;
    public String chord;

    /**
     * Arguments take min before sec, the reverse of the field declaration order.
     */
    public TonesObject (String bass, String strongest, String others ,String melody, String chord, int min , double sec) {
        this.bass = bass;
        this.strongest = strongest;
        this.others = others;
        this.melody = melody;
        this.chord = chord;
        this.sec = sec;
        this.min = min;
    }
}
