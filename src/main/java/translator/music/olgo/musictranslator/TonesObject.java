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
     * The argument names differ from the fields: powerd is stored as strongest and rest as others.
     */
    public TonesObject (String bass, String powerd, String rest ,String melody, String chord, int min , double sec) {
        this.bass = bass;
        this.strongest = powerd;
        this.others = rest;
        this.melody = melody;
        this.chord = chord;
        this.sec = sec;
        this.min = min;
    }
}
