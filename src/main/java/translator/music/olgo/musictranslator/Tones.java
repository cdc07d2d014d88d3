/*
 * Maps note names from E1 up to C8 onto ascending groups of integers held in public static arrays.
 * Together the groups cover every integer from 4 to 403 with no gaps. A group's length grows with
 * pitch, from one value in the low notes to 26 for C8. Neighbouring groups sometimes share a
 * value, so a lookup by integer can match two notes. The fields are not final, so any code can
 * replace an array or its contents.
 */
package translator.music.olgo.musictranslator;

public class Tones {

    /**
     * Lowest group; nothing here covers values below 4.
     */
    public static int [] E1 = {4};
    /**
     * G1 holds both values of its neighbours E1 {4} and A1 {5}. The same two-way sharing repeats
     * for Bb1, Db2, Eb2, F2, G2 and A2 with the groups on either side.
     */
    public static int [] G1 = {4, 5};
    public static int [] A1 = {5};
    public static int [] Bb1 = {5, 6};
    public static int [] B1 = {6};
    public static int [] Db2 = {6, 7};
    public static int [] D2 = {7};
    public static int [] Eb2 = {7, 8};
    public static int [] E2 = {8};
    public static int [] F2 = {8, 9};
    public static int [] Gb2 = {9};
    public static int [] G2 = {9, 10};
    public static int [] Ab2 = {10};
    public static int [] A2 = {10, 11};
    public static int [] Bb2 = {11};
    /**
     * B2 and C3 are the same single value {12}. Likewise D3 and Eb3 are both {14}, and F3 and Gb3
     * are both {17}.
     */
    public static int [] B2 = {12};
    public static int [] C3 = {12};
    public static int [] Db3 = {13};
    public static int [] D3 = {14};
    public static int [] Eb3 = {14};
    public static int [] E3 = {15, 16};
    public static int [] F3 = {17};
    public static int [] Gb3 = {17};
    public static int [] G3 = {18};
    public static int [] Ab3 = {19};
    public static int [] A3 = {20, 21};
    public static int [] Bb3 = {22};
    public static int [] B3 = {23};
    public static int [] C4 = {24, 25};
    public static int [] Db4 = {26};
    public static int [] D4 = {27, 28};
    public static int [] Eb4 = {29};
    public static int [] E4 = {30, 31};
    public static int [] F4 = {32, 33};
    public static int [] Gb4 = {34, 35};
    public static int [] G4 = {36, 37};
    public static int [] Ab4 = {38, 39};
    public static int [] A4 = {40, 41, 42};
    public static int [] Bb4 = {43, 44};
    public static int [] B4 = {45, 46, 47};
    /**
     * From here the last value of one group is often the first of the next. For example, 47 is in
     * both B4 and C5, and 50 is in both C5 and Db5. The same happens at 53, 63, 67, 71, 75, 79 and
     * 106.
     */
    public static int [] C5 = {47, 48, 49, 50};
    public static int [] Db5 = {50, 51, 52, 53};
    public static int [] D5 = {53, 54, 55};
    public static int [] Eb5 = {56, 57, 58, 59};
    public static int [] E5 = {60, 61, 62, 63};
    public static int [] F5 = {63, 64, 65, 66, 67};
    public static int [] Gb5 = {67, 68, 69, 70, 71};
    public static int [] G5 = {71, 72, 73, 74, 75};
    public static int [] Ab5 = {75, 76, 77, 78, 79};

    /**
     * Groups stop overlapping after A5, apart from 106, which is in both Db6 and D6. Each later
     * group starts one past the end of the previous group.
     */
    public static int [] A5 = {79, 80, 81, 82, 83, 84};
    public static int [] Bb5 = {85, 86, 87, 88, 89};
    public static int [] B5 = {90, 91, 92, 93, 94};
    public static int [] C6 = {95, 96, 97, 98, 99, 100};
    public static int [] Db6 = {101, 102, 103, 104, 105, 106};
    public static int [] D6 = {106, 107, 108, 109, 110, 111, 112};
    public static int [] Eb6 = {113, 114, 115, 116, 117, 118, 119};
    public static int [] E6 = {120, 121, 122, 123, 124, 125, 126};
    public static int [] F6 = {127, 128, 129, 130, 131, 132, 133};
    public static int [] Gb6 = {134, 135, 136, 137, 138, 139, 140, 141};
    public static int [] G6 = {142, 143, 144, 145, 146, 147, 148, 149};
    public static int [] Ab6 = {150, 151, 152, 153, 154, 155, 156, 157, 158};
    public static int [] A6 = {159, 160, 161, 162, 163, 164, 165, 166, 167, 168};
    public static int [] Bb6 = {169, 170, 171, 172, 173, 174, 175, 176, 177, 178};
    public static int [] B6 = {179, 180, 181, 182, 183, 184, 185, 186, 187, 188};
    public static int [] C7 = {189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200};
    public static int [] Db7 = {201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212};
    public static int [] D7 = {213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225};
    public static int [] Eb7 = {226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238};
    public static int [] E7 = {239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252};
    public static int [] F7 = {253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267};
    public static int [] Gb7 = {268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281, 282, 283};
    public static int [] G7 = {284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300};
    public static int [] Ab7 = {301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318};
    public static int [] A7 = {319, 320, 321, 322, 323, 324, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337};
    public static int [] Bb7 = {338, 339, 340, 341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356 };
    public static int [] B7 = {357, 358, 359, 360, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372, 373, 374, 375, 376, 377 };
    /**
     * Top group, 378 through 403 (26 values); nothing here covers values above 403.
     */
    public static int [] C8 = {378, 379, 380, 381, 382, 383, 384, 385, 386, 387, 388, 389, 390, 391, 392, 393, 394, 395, 396, 397, 398, 399, 400, 401, 402, 403 };
}
