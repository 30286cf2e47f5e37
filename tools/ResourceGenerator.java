import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource file the MIDlet reads into src/main/resources (the JAR root).
 * Run from the project root: java tools/ResourceGenerator.java
 *
 * All art is placeholder: one-colour indexed PNGs sized like the screens lay them out. Data
 * tables hold the least content the loaders and the game logic need; each table is a plain
 * array below, so stage maps, wave scripts, animations and scenes can be added in place.
 * Byte layouts follow GameCanvas: loadOffsets/readChunk/loadImages (image archive),
 * loadSpriteBlobs/loadAnimData/loadStrings (9.jar), loadMapData, loadSkeleton, MusicPlayer.
 */
public class ResourceGenerator {

    static final Path OUT = Path.of("src/main/resources");
    static final int SPLIT = 51200;       // size of every archive file but the last
    static final int IMAGE_COUNT = 751;   // archive ids 0..750; 751..860 are runtime copies
    static final int STRING_COUNT = 332;  // strings per language
    static final int LANGUAGES = 5;       // English, Italian, German, French, Spanish
    static final int MAP_SLOTS = 14;      // map slots gameVars[77] can take: 0..13
    static final int CHARACTERS = 5;      // blocks in p_*.bin, one per settings[6]

    // ---------------------------------------------------------------- images

    /**
     * Placeholder images: {first id, last id, width, height, colour}; later rows override
     * earlier ones. Sizes come from the draw code (drawScreen, HUD, paintScene, drawOptions, drawHelp).
     */
    static final int[][] IMAGES = {
        {0, 750, 16, 16, 0x808080},      // anything not listed below
        {0, 202, 32, 48, 0xC08040},      // character sprite parts, 5 sets from imageBaseIndex
        {77, 122, 40, 52, 0x80A0C0},     // set 2: the heavy brawler, bigger (writeCharacters)
        {123, 162, 28, 48, 0x60C060},    // set 3: the archer, slimmer
        {203, 204, 16, 16, 0xFFD000},    // menu markers iconIds[0] (right) and [1] (left)
        {205, 205, 116, 24, 0x3070C0},   // iconIds[2] continue banner at 62,96
        {206, 206, 136, 14, 0x3070C0},   // iconIds[3] game over at 52,84 and centerY-7
        {207, 207, 112, 14, 0x3070C0},   // iconIds[4] hurry label at 64,44
        {208, 208, 90, 16, 0x3070C0},    // iconIds[5] total label at 30,222
        {209, 209, 56, 16, 0x3070C0},    // iconIds[6] results title at 92,44 and 32,92
        {210, 219, 32, 32, 0x40A040},    // faces (32 px box), each its own colour (image())
        {220, 220, 206, 100, 0x503040},  // title logo / menu backdrop at 17,62 (palette 24)
        {221, 221, 70, 14, 0x808080},    // HUD plate at 36,1
        {222, 231, 10, 12, 0xE0E0E0},    // small digits, score at 12 px steps in 84x12
        {232, 232, 16, 12, 0x808080},    // lives icon at 210,1
        {233, 233, 106, 12, 0x808080},   // health bar frame, 102x8 fill at +2,+2
        {234, 234, 32, 16, 0x3070C0},    // "go" sign at 184,100, marker 36 px right
        {235, 235, 90, 16, 0x3070C0},    // tally label at 38,164
        {236, 236, 140, 16, 0x3070C0},   // tally label at 3,198
        {237, 237, 80, 16, 0x3070C0},    // bonus stage title at 123,24
        {238, 238, 58, 16, 0x3070C0},    // time label at 91,44 and 51,128
        {239, 239, 6, 16, 0xE0E0E0},     // timer colon at 106,60
        {240, 249, 10, 16, 0xE0E0E0},    // big digits at 16 px steps
        {250, 273, 16, 16, 0xC040C0},    // items and bonus stage markers
        {262, 264, 32, 32, 0xC040C0},    // upgrade card pictures, centred in 38 px
        {274, 274, 8, 8, 0xFFFFFF},      // dialog marker, 8 px
        {275, 287, 16, 16, 0xC040C0},    // icons in the 22 px HUD panel at 224,36
        {288, 288, 48, 12, 0x404040},    // shadow at x-24, y-8
        {291, 347, 32, 32, 0x8040C0},    // boss frames and weapons
        {390, 526, 48, 48, 0x305070},    // background pieces (level slots 202..338)
        {525, 525, 48, 16, 0x305070},    // bonus stage piece at 72,164 and mirrored at 120
        {526, 526, 14, 24, 0x305070},    // bonus stage ground, 14 px steps
        {527, 622, 24, 24, 0xFFFF80},    // effects
        {623, 636, 48, 48, 0x305070},    // stage pieces
        {637, 744, 32, 48, 0xD06030},    // enemy and field sprites (recoloured)
        {745, 749, 48, 32, 0x806040},    // mount
        {750, 750, 154, 104, 0x4080A0},  // info picture at 43,16, text from y 126
    };

    static int[] kind(int id) {
        int[] found = null;
        for (int[] k : IMAGES) {
            if (id >= k[0] && id <= k[1]) {
                found = k;
            }
        }
        for (int[] k : Play.IMAGES) {
            if (id >= k[0] && id <= k[1]) {
                found = k;
            }
        }
        return found;
    }

    static byte[] image(int id) throws IOException {
        int[] k = kind(id);
        // Faces 210..219: speakers 1..5 (64+speaker-1) and the fighters 0..4 (69+c) told apart.
        return png(k[2], k[3], id >= 210 && id <= 219 ? hue(id - 210, 10, 0.05f) : k[4]);
    }

    /** Indexed PNG, 8 bit, one palette colour. PLTE follows IHDR, as buildImage expects. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        Out o = new Out();
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", new Out().u32(w).u32(h).bytes(8, 3, 0, 0, 0).toByteArray());
        chunk(o, "PLTE", rgb(rgb));
        Deflater d = new Deflater(9);
        d.setInput(new byte[h * (w + 1)]);   // filter byte 0 and index 0 on every row
        d.finish();
        byte[] buf = new byte[4096];
        Out idat = new Out();
        while (!d.finished()) {
            idat.write(buf, 0, d.deflate(buf));
        }
        chunk(o, "IDAT", idat.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(Out o, String type, byte[] data) throws IOException {
        byte[] body = new Out().bytes(type.getBytes(StandardCharsets.US_ASCII)).bytes(data).toByteArray();
        o.u32(data.length).bytes(body).u32(crc(body));
    }

    static int crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return (int) c.getValue();
    }

    static byte[] rgb(int rgb) {
        return new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }

    /** Palette record as buildImage copies it over PLTE: count, RGB triples, PLTE CRC. */
    static byte[] palette(int rgb) throws IOException {
        Out body = new Out().bytes("PLTE".getBytes(StandardCharsets.US_ASCII)).bytes(rgb(rgb));
        return new Out().bytes(1).bytes(rgb(rgb)).u32(crc(body.toByteArray())).toByteArray();
    }

    static int hue(int i, int n, float shift) {
        return Color.HSBtoRGB(shift + (float) i / n, 0.6f, 0.95f) & 0xFFFFFF;
    }

    /**
     * 0.jar, 1.jar...: 30-byte header (u16 base, 6+2+2+2+14 bytes with the entry count),
     * IMAGE_COUNT+1 offsets relative to the first entry, then the PNGs back to back.
     */
    static void writeArchive() throws IOException {
        int header = 30 + 4 * (IMAGE_COUNT + 1);
        Out entries = new Out();
        int[] start = new int[IMAGE_COUNT + 1];
        for (int id = 0; id < IMAGE_COUNT; id++) {
            start[id] = entries.size();
            entries.bytes(image(id));
        }
        start[IMAGE_COUNT] = entries.size();
        Out o = new Out().u16(header).u16(0).bytes(new byte[6]).u16(IMAGE_COUNT).u16(0).u16(0).bytes(new byte[14]);
        for (int s : start) {
            o.u32(s);
        }
        o.bytes(entries.toByteArray());
        // stageImageIds[4] jumps back from 633 to 492; loadImages only reseeks if they start
        // in different files.
        if ((header + start[492]) / SPLIT == (header + start[633]) / SPLIT) {
            throw new IllegalStateException("ids 492 and 633 must start in different archive files");
        }
        byte[] all = o.toByteArray();
        if (all.length > 9 * SPLIT) {
            throw new IllegalStateException("image archive would run into 9.jar");
        }
        for (int f = 0; f * SPLIT < all.length; f++) {
            write(f + ".jar", Arrays.copyOfRange(all, f * SPLIT, Math.min(all.length, (f + 1) * SPLIT)));
        }
    }

    // ---------------------------------------------------------------- data tables (9.jar B2)

    static final int[] ANIM_STOP = {0, 2, 4098, 0};    // frame 0 for 2 ticks, then "finished"

    /** Image-load script per row gameVars[59]: 0..5 stages, 6 cut scenes, 7 bonus stage. */
    static final int[][] LEVEL_IMAGES = {
        {143, 144}, {143, 144}, {143, 144}, {143, 144}, {143, 144}, {143, 144}, {}, {},
    };

    // Scene opcodes as GameCanvas.step() reads them. A value below 0x80 shows dialogue text
    // 0+value in a box and waits for FIRE.
    static final int SPEAKER = 0xC9;   // +k: face 64+k-1 for the next boxes (k 1..5 people, 0 none)
    static final int PLAYER = 0xD4;    // the chosen fighter's face (69+settings[6])
    static final int NAME = 0xBB;      // the next line opens with the fighter's name (one frame)
    static final int ASK = 0x86;       // +text: the line with a yes/no choice (gameVars[128] 1 = no)
    static final int IF_NO = 0x87;     // +row: jump there if the answer was no
    static final int CARD = 0x92;      // upgrade card: the next free settings[7] bit, saved
    static final int CLEAR = 0x9B;     // hide the box, forget the speaker and boss name
    static final int BOSS = 0xF0;      // +stage: the line ends with " <boss 191+stage>, " + text 5
    static final int CURTAIN = 0x8E;   // black screen for a picture
    static final int PICTURE = 0x8D;   // load the info picture (image 750)
    static final int SHOW = 0x8F;      // +n: show it with text 54+n, wait for FIRE; -1 hides it
    static final int STAGE_ONE = 0x90; // terminators: load stage 1 (setScreen(9) zeroes gameVars[43])
    static final int STAGE_START = 0x93; //           load stage gameVars[43] (state 9)
    static final int SCENE_END = 0xFF;   //           back to play (state 13)
    static final int STAGE_PLAY = 0x84;  //           first play frame of the loaded stage (12)
    static final int WALK_LEFT = 0x8A;   // the player walks left to x 180
    static final int WALK_IN = 0xE5;     // +n: the player walks in from the left as the view scrolls
    static final int VIEW = 0x96;        // +x: the view jumps to level x
    static final int BOSS_IN = 0xEC;     // a guard 176 px ahead; the boss (gameVars[76]) is actor 2
    static final int LAND = 0xA0;        // +actor: it drops to the ground
    static final int WAIT_LAND = 0xA1;   // wait until the dropping actors landed
    static final int RESULTS = 0x85;   //             stage results (state 24)
    static final int TALLY = 0x8C;     //             final tally (state 41)

    /**
     * Scene scripts, row gameVars[124]: 0..5 stage intros (0, 1 and 3 before the stage loads; 2, 4
     * and 5 on the loaded stage, where they bring the player in), 6 the ending after the last
     * stage's results, 7 the view back to the player at the second stage's start (a trigger), 10+stage and 22 boss meetings during play, 16+stage stage outros, 24 the
     * "no" answer of scene 0. The picture shows only where a new scene (startScene) or the ending
     * follows: its black screen (locked) stays until then. NAME only before a scene's first
     * line (a later line drops it, but ASK keeps it: CLEAR first); NAME after a hidden picture
     * just paints one black frame.
     */
    static int[][] scenes() {
        int[][] rows = repeat(25, SCENE_END);
        rows[0] = new int[] {NAME, PLAYER, 6, SPEAKER + 1, 7, ASK, 8, IF_NO, 24, CARD, STAGE_ONE};
        rows[24] = new int[] {STAGE_ONE};   // no line here: nothing would paint over the choice box
        rows[1] = new int[] {SPEAKER + 2, 10, PLAYER, 11, CARD, STAGE_START};
        rows[2] = new int[] {VIEW, 784, WALK_LEFT, SPEAKER, 12, STAGE_PLAY};
        rows[3] = new int[] {NAME, PLAYER, 13, SPEAKER + 2, 14, CARD, STAGE_START};
        rows[4] = new int[] {WALK_IN, 168, SPEAKER, 15, STAGE_PLAY};
        rows[5] = new int[] {NAME, PLAYER, 16, STAGE_PLAY};
        rows[7] = new int[] {VIEW, 0, SCENE_END};
        rows[6] = concat(new int[] {SPEAKER + 5, ASK, 25}, picture(2), TALLY);
        for (int stage = 0; stage < 6; stage++) {
            rows[10 + stage] = new int[] {SPEAKER + 3 + stage / 2, BOSS + stage, 17, CLEAR, SCENE_END};
        }
        // stage 3's boss (type 13) waits high up: the scene brings in a guard and drops it down
        rows[13] = new int[] {BOSS_IN, LAND, 2, WAIT_LAND, SPEAKER + 4, BOSS + 3, 17, CLEAR, SCENE_END};
        rows[22] = new int[] {SPEAKER + 5, 18, CLEAR, SCENE_END};
        rows[16] = concat(new int[] {SPEAKER + 1, 19}, picture(0), RESULTS);
        rows[17] = new int[] {NAME, PLAYER, 20, RESULTS};
        rows[18] = concat(new int[] {SPEAKER + 2, 21}, picture(1), RESULTS);
        rows[19] = new int[] {NAME, PLAYER, 22, RESULTS};
        rows[20] = new int[] {SPEAKER, 23, RESULTS};
        rows[21] = new int[] {NAME, PLAYER, 24, RESULTS};
        return rows;
    }

    /** Info picture n with its text 54+n over a black screen; ends on one black frame. */
    static int[] picture(int n) {
        return new int[] {CLEAR, CURTAIN, PICTURE, SHOW, n, SHOW, -1, NAME};
    }

    static int[] concat(int[] a, int[] b, int... tail) {
        int[] row = Arrays.copyOf(a, a.length + b.length + tail.length);
        System.arraycopy(b, 0, row, a.length, b.length);
        System.arraycopy(tail, 0, row, a.length + b.length, tail.length);
        return row;
    }

    /** Block B2 in the order loadAnimData reads it. */
    static byte[] tables() throws IOException {
        Out o = new Out();
        int[][][] enemies = Play.enemyFrames();
        o.table(enemies[0]);                     // levelMaps[1]: enemy frames 512..623
        o.table(Play.effectFrames());            // levelMaps[2]: effect frames 1024..
        o.table();                               // levelMaps[3]
        o.table(Play.mountFrames());             // levelMaps[4]: mount frames 2048..2065
        int[][] levelImages = LEVEL_IMAGES.clone();
        for (int stage = 0; stage < 6; stage++) {
            levelImages[stage] = Play.stageImages(stage);
        }
        levelImages[7] = Play.bonusImages();
        o.table(levelImages);                    // levelImageLoads: image loads per level
        o.table(Play.moves());                   // attackStates: AI attack states of types 2..14
        o.table(Play.waves());                   // scriptRows
        o.table(enemies[1]);                     // enemyHitBoxes: hit boxes of bank 1
        o.table();                               // bank3HitBoxes: hit boxes of bank 3
        o.table(scenes());                       // script
        o.table();                               // skillTable
        o.table(Play.hitPoints());               // enemyHitPoints: enemy health by subType
        o.flat(Play.killScores());               // killScores: kill score by subType
        o.flat(Play.hitScores());                // hitScores: score per player action
        o.flat(Play.objectFrames());             // objectFrames: object types 24..63
        o.table(Play.animations());              // animScripts[93..444]: animation scripts
        return o.toByteArray();
    }

    /** 9.jar: u16 block count 8, 9 offsets after the 38-byte index, then the blocks. */
    static void writeData() throws IOException {
        Out palettes = new Out();
        for (int i = 0; i < 26; i++) {
            // palette 24 colours the title logo, which the menus draw behind text: keep it dark
            palettes.bytes(palette(i == 24 ? 0x503040 : hue(i, 26, 0f)));
        }
        byte[][] blocks = new byte[3 + LANGUAGES][];
        blocks[0] = palettes.toByteArray();
        blocks[1] = new byte[0];                 // read by nothing
        blocks[2] = tables();
        String[][] texts = texts();
        for (int lang = 0; lang < LANGUAGES; lang++) {
            blocks[3 + lang] = strings(texts[lang]);
        }
        Out o = new Out().u16(blocks.length).u32(0);
        int pos = 0;
        for (byte[] b : blocks) {
            o.u32(pos += b.length);
        }
        for (byte[] b : blocks) {
            o.bytes(b);
        }
        write("9.jar", o.toByteArray());

        Out extra = new Out();                   // e_palette.bin: 7 more palettes
        for (int i = 0; i < 7; i++) {
            extra.bytes(palette(hue(i, 7, 0.5f / 7)));
        }
        write("e_palette.bin", extra.toByteArray());
    }

    /** Language block: u16 count, u16 byte lengths, UTF-8 strings. */
    static byte[] strings(String[] s) throws IOException {
        Out o = new Out().u16(s.length);
        byte[][] utf = new byte[s.length][];
        for (int i = 0; i < s.length; i++) {
            if (s[i].isEmpty() || s[i].equals("a")) {
                throw new IllegalStateException("string " + i + " would load as null or fail");
            }
            utf[i] = s[i].getBytes(StandardCharsets.UTF_8);
            o.u16(utf[i].length);
        }
        for (byte[] b : utf) {
            o.bytes(b);
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- maps and characters

    /** map_evt/map_hit/map_skle.bin: one table, a row per map slot. */
    static void writeMaps() throws IOException {
        int[] box = {992, 100, 1056, 100};       // cx, cy, half w, half h: (-64,0)-(2048,200)
        int[][] hit = new int[MAP_SLOTS][];
        int[][] skle = new int[MAP_SLOTS][];
        for (int slot = 0; slot < MAP_SLOTS; slot++) {
            hit[slot] = times(slot == 3 ? 16 : slot == 4 ? 3 : 1, box);   // slots 3, 4 get patched
            skle[slot] = new int[0];
        }
        // loadMapData adjusts fixed entries of these slots; off-screen filler triples
        // (type 576 is never drawn) keep the indices inside.
        int[] filler = {576, 30000, 0};
        skle[4] = times(66, filler);
        skle[6] = times(43, filler);
        skle[8] = times(6, filler);
        skle[9] = times(29, filler);
        for (int stage = 0; stage < 6; stage++) {   // the stages' map slots (levelTable)
            hit[Play.SLOT[stage]] = Play.walkable(stage);
            int[] back = Play.background(stage);
            if (back.length < skle[Play.SLOT[stage]].length) {   // keep the patched length
                back = Play.cat(back, times((skle[Play.SLOT[stage]].length - back.length) / 3, filler));
            }
            skle[Play.SLOT[stage]] = back;
        }
        int[][] evt = new int[MAP_SLOTS][0];
        for (int stage = 0; stage < 6; stage++) {
            evt[Play.SLOT[stage]] = Play.objects(stage);
        }
        write("map_evt.bin", new Out().table(evt).toByteArray());
        write("map_hit.bin", new Out().table(hit).toByteArray());
        write("map_skle.bin", new Out().table(skle).toByteArray());
    }

    static final int[] SPRITE_BASE = {0, 39, 77, 123, 163};   // GameCanvas.imageBaseIndex

    /** p_skle/p_hit/p_motion.bin: one table per character. */
    static void writeCharacters() throws IOException {
        Out skle = new Out();
        Out hit = new Out();
        Out motion = new Out();
        for (int c = 0; c < CHARACTERS; c++) {
            int[][][] frames = Play.fighterFrames(c);
            skle.table(frames[0]);                   // frames 0..53: image slots and offsets
            hit.table(frames[1]);                    // their body and attack boxes
            motion.table(Play.fighterActions(c));    // actions 0..92
        }
        write("p_skle.bin", skle.toByteArray());
        write("p_hit.bin", hit.toByteArray());
        write("p_motion.bin", motion.toByteArray());
    }

    // ---------------------------------------------------------------- loose files

    static void writeLooseFiles() throws IOException {
        write("logo.png", png(160, 64, 0xA02020));
        write("arrow.png", png(9, 5, 0xFFFFFF));       // drawn as a 9x5 region
        write("up_arrow.png", png(48, 12, 0x8080FF));   // key picture of the layout pages, a 48x12 region
        write("203.png", image(203));                  // language menu marker
        // Format 0 MIDI: tempo, one silent quarter note, end of track.
        byte[] midi = new Out().bytes('M', 'T', 'h', 'd').u32(6).u16(0).u16(1).u16(480)
            .bytes('M', 'T', 'r', 'k').u32(12).bytes(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x83, 0x60, 0xFF, 0x2F, 0)
            .toByteArray();
        for (int track = 0; track < 32; track++) {
            write("snd/" + track + ".mid", midi);
        }
    }

    // ---------------------------------------------------------------- strings

    static String[][] text;

    /** One id in all five languages; a single text is used for all of them. */
    static void t(int id, String... s) {
        for (int lang = 0; lang < LANGUAGES; lang++) {
            text[lang][id] = s.length == 1 ? s[0] : s[lang];
        }
    }

    static String[][] texts() {
        text = new String[LANGUAGES][STRING_COUNT];
        for (String[] lang : text) {
            Arrays.fill(lang, "-");          // ids the code never shows
        }
        // 0..53 dialogue lines (script values; scenes() says who speaks), 1..5 fixed
        t(1, "Power up!", "Potenziamento!", "Verbesserung!", "Bonus !", "\u00a1Mejora!");
        t(2, "Press FIRE to go on", "Premi FUOCO per continuare", "FEUER dr\u00fccken zum Weitermachen", "Appuie sur FEU pour continuer", "Pulsa FUEGO para seguir");
        t(3, "Yes", "S\u00ec", "Ja", "Oui", "S\u00ed");
        t(4, "No", "No", "Nein", "Non", "No");
        t(5, "prepare to fight!", "preparati a combattere!", "mach dich bereit!", "pr\u00e9pare-toi au combat !", "\u00a1prep\u00e1rate para luchar!");
        t(6, "Smoke over the village! What happened here?", "Fumo sul villaggio! Che cosa \u00e8 successo?", "Rauch \u00fcber dem Dorf! Was ist hier passiert?", "De la fum\u00e9e sur le village ! Que s'est-il pass\u00e9 ?", "\u00a1Humo sobre la aldea! \u00bfQu\u00e9 ha pasado aqu\u00ed?");
        t(7, "Raiders burned our fields. Please, drive them out!", "I predoni hanno bruciato i campi. Ti prego, cacciali!", "R\u00e4uber haben unsere Felder verbrannt. Bitte vertreib sie!", "Des pillards ont br\u00fbl\u00e9 nos champs. Chasse-les, je t'en prie !", "Unos bandidos quemaron los campos. \u00a1Por favor, \u00e9chalos!");
        t(8, "Will you take my old charm with you?", "Vuoi portare con te il mio vecchio amuleto?", "Nimmst du mein altes Amulett mit?", "Veux-tu emporter ma vieille amulette ?", "\u00bfQuieres llevarte mi viejo amuleto?");
        t(10, "Their tracks lead into the forest.", "Le loro tracce portano nella foresta.", "Ihre Spuren f\u00fchren in den Wald.", "Leurs traces m\u00e8nent dans la for\u00eat.", "Sus huellas llevan al bosque.");
        t(11, "Then I will follow them.", "Allora li seguir\u00f2.", "Dann folge ich ihnen.", "Alors je vais les suivre.", "Entonces los seguir\u00e9.");
        t(12, "At the river, armed men hold the old bridge.", "Al fiume, uomini armati tengono il vecchio ponte.", "Am Fluss halten Bewaffnete die alte Br\u00fccke.", "\u00c0 la rivi\u00e8re, des hommes arm\u00e9s tiennent le vieux pont.", "En el r\u00edo, hombres armados guardan el viejo puente.");
        t(13, "This pass is their only road home.", "Questo passo \u00e8 la loro unica strada verso casa.", "Dieser Pass ist ihr einziger Weg nach Hause.", "Ce col est leur seule route vers chez eux.", "Este paso es su \u00fanico camino a casa.");
        t(14, "Take care. Archers watch from the rocks.", "Attento. Gli arcieri sorvegliano dalle rocce.", "Vorsicht. Bogensch\u00fctzen lauern in den Felsen.", "Prudence. Des archers guettent depuis les rochers.", "Cuidado. Hay arqueros vigilando desde las rocas.");
        t(15, "The fortress gate stands open. It is too quiet.", "La porta della fortezza \u00e8 aperta. C'\u00e8 troppo silenzio.", "Das Festungstor steht offen. Es ist zu still.", "La porte du fort est ouverte. C'est trop calme.", "La puerta de la fortaleza est\u00e1 abierta. Hay demasiado silencio.");
        t(16, "Warlord! Your raids end tonight.", "Signore della guerra! Stanotte le tue razzie finiscono.", "Kriegsherr! Heute Nacht enden deine Raubz\u00fcge.", "Seigneur de guerre ! Tes pillages s'arr\u00eatent ce soir.", "\u00a1Se\u00f1or de la guerra! Esta noche acaban tus saqueos.");
        // 17: a boss line; BOSS appends " <boss name>,%" and text 5
        t(17, "So you made it this far. They call me", "Sei arrivato fin qui. Mi chiamano", "Du bist also bis hierher gekommen. Ich bin der", "Tu es donc arriv\u00e9 jusqu'ici. On m'appelle", "As\u00ed que has llegado hasta aqu\u00ed. Me llaman");
        t(18, "Enough! Nobody gets past me.", "Basta! Nessuno passa di qui.", "Genug! An mir kommt keiner vorbei.", "Assez ! Personne ne passe.", "\u00a1Basta! Nadie pasa de aqu\u00ed.");
        t(19, "The village is safe! Take this map: their fort lies to the east.", "Il villaggio \u00e8 salvo! Prendi questa mappa: il loro forte \u00e8 a est.", "Das Dorf ist sicher! Nimm diese Karte: Ihre Festung liegt im Osten.", "Le village est sauv\u00e9 ! Prends cette carte : leur fort est \u00e0 l'est.", "\u00a1La aldea est\u00e1 a salvo! Toma este mapa: su fuerte est\u00e1 al este.");
        t(20, "The forest is clear. On to the river!", "La foresta \u00e8 libera. Avanti verso il fiume!", "Der Wald ist frei. Weiter zum Fluss!", "La for\u00eat est libre. En route vers la rivi\u00e8re !", "El bosque est\u00e1 libre. \u00a1Al r\u00edo!");
        t(21, "Look, a letter from their camp!", "Guarda, una lettera dal loro campo!", "Sieh nur, ein Brief aus ihrem Lager!", "Regarde, une lettre de leur camp !", "\u00a1Mira, una carta de su campamento!");
        t(22, "The pass is ours. The fortress is next.", "Il passo \u00e8 nostro. Ora tocca alla fortezza.", "Der Pass geh\u00f6rt uns. Jetzt die Festung.", "Le col est \u00e0 nous. Au tour du fort.", "El paso es nuestro. Ahora, la fortaleza.");
        t(23, "The captain has fallen. Only the warlord is left.", "Il capitano \u00e8 caduto. Resta solo il signore della guerra.", "Der Hauptmann ist gefallen. Nur der Kriegsherr bleibt.", "Le capitaine est tomb\u00e9. Il ne reste que le seigneur de guerre.", "El capit\u00e1n ha ca\u00eddo. Solo queda el se\u00f1or de la guerra.");
        t(24, "It is over, Warlord.", "\u00c8 finita, signore della guerra.", "Es ist vorbei, Kriegsherr.", "C'est fini, seigneur de guerre.", "Se acab\u00f3, se\u00f1or de la guerra.");
        t(25, "Spare my life, I beg you!", "Risparmiami, ti prego!", "Verschone mich, ich flehe dich an!", "\u00c9pargne-moi, je t'en supplie !", "\u00a1Perd\u00f3name la vida, te lo ruego!");
        // 54..56 info picture texts
        t(54, "An old map: the road leads east, to the raiders' fortress.", "Una vecchia mappa: la strada porta a est, alla fortezza dei predoni.", "Eine alte Karte: Der Weg f\u00fchrt nach Osten, zur Festung der R\u00e4uber.", "Une vieille carte : la route m\u00e8ne \u00e0 l'est, au fort des pillards.", "Un mapa antiguo: el camino lleva al este, a la fortaleza de los bandidos.");
        t(55, "The letter tells of a path over the mountain pass.", "La lettera parla di un sentiero sul passo di montagna.", "Der Brief erz\u00e4hlt von einem Pfad \u00fcber den Bergpass.", "La lettre parle d'un sentier par le col.", "La carta habla de un sendero por el paso de monta\u00f1a.");
        t(56, "The warlord's banner lies in the dust. The land is free again.", "Lo stendardo del signore della guerra \u00e8 nella polvere. La terra \u00e8 di nuovo libera.", "Das Banner des Kriegsherrn liegt im Staub. Das Land ist wieder frei.", "La banni\u00e8re du seigneur de guerre g\u00eet dans la poussi\u00e8re. Le pays est libre.", "El estandarte del se\u00f1or de la guerra yace en el polvo. La tierra vuelve a ser libre.");
        // 57..59 upgrade card titles, 66..68 their descriptions
        t(57, "Strength", "Forza", "St\u00e4rke", "Force", "Fuerza");
        t(58, "Speed", "Velocit\u00e0", "Tempo", "Vitesse", "Velocidad");
        t(59, "Endurance", "Resistenza", "Ausdauer", "Endurance", "Resistencia");
        t(66, "Your attacks hit harder.", "I tuoi attacchi colpiscono pi\u00f9 forte.", "Deine Angriffe treffen h\u00e4rter.", "Tes attaques frappent plus fort.", "Tus ataques golpean m\u00e1s fuerte.");
        t(67, "You move faster.", "Ti muovi pi\u00f9 veloce.", "Du bewegst dich schneller.", "Tu te d\u00e9places plus vite.", "Te mueves m\u00e1s r\u00e1pido.");
        t(68, "You take less damage.", "Subisci meno danni.", "Du erleidest weniger Schaden.", "Tu subis moins de d\u00e9g\u00e2ts.", "Recibes menos da\u00f1o.");
        // 60..65 the stage's story line under "Stage n" (loading, stage select)
        t(60, "The village: the raiders strike.", "Il villaggio: arrivano i predoni.", "Das Dorf: Die R\u00e4uber greifen an.", "Le village : les pillards attaquent.", "La aldea: atacan los bandidos.");
        t(61, "The forest: on the raiders' tracks.", "La foresta: sulle tracce dei predoni.", "Der Wald: Auf der Spur der R\u00e4uber.", "La for\u00eat : sur la piste des pillards.", "El bosque: tras la pista de los bandidos.");
        t(62, "The river: the old bridge.", "Il fiume: il vecchio ponte.", "Der Fluss: Die alte Br\u00fccke.", "La rivi\u00e8re : le vieux pont.", "El r\u00edo: el viejo puente.");
        t(63, "The mountain pass: the road to the fortress.", "Il passo: la strada per la fortezza.", "Der Bergpass: Der Weg zur Festung.", "Le col : la route du fort.", "El paso: el camino a la fortaleza.");
        t(64, "The fortress: the gate stands open.", "La fortezza: la porta \u00e8 aperta.", "Die Festung: Das Tor steht offen.", "Le fort : la porte est ouverte.", "La fortaleza: la puerta est\u00e1 abierta.");
        t(65, "The great hall: the warlord waits.", "La sala grande: il signore della guerra attende.", "Die gro\u00dfe Halle: Der Kriegsherr wartet.", "La grande salle : le seigneur de guerre attend.", "El gran sal\u00f3n: espera el se\u00f1or de la guerra.");
        // 69..78 numbers 0..9
        for (int n = 0; n <= 9; n++) {
            t(69 + n, Integer.toString(n));
        }
        // 79..81 difficulty
        t(79, "Easy", "Facile", "Leicht", "Facile", "F\u00e1cil");
        t(80, "Normal", "Normale", "Normal", "Normal", "Normal");
        t(81, "Hard", "Difficile", "Schwer", "Difficile", "Dif\u00edcil");
        // 82..86 fighter names, 87..91 descriptions (0, 2, 3 selectable: 9 lines so they scroll)
        t(82, "Aron");
        t(83, "Bela");
        t(84, "Cato");
        t(85, "Dara");
        t(86, "Egon");
        t(87, "A calm swordsman from the hill farms. He grew up in the village that the raiders burned, and he has come home to defend it. Strong and steady, he keeps his foes at the end of a long blade. Strength: high. Speed: average. Reach: long. Special: the spinning slash strikes every foe around him at once. Best against: crowds of raiders. Weak against: quick foes who get in close. He never gives up.", "Uno spadaccino calmo delle fattorie sulle colline. \u00c8 cresciuto nel villaggio bruciato dai predoni ed \u00e8 tornato per difenderlo. Forte e costante, tiene i nemici lontani con la sua lunga lama. Forza: alta. Velocit\u00e0: media. Portata: lunga. Speciale: il fendente rotante colpisce tutti i nemici intorno. Ideale contro: gruppi di predoni. Debole contro: nemici rapidi che si avvicinano. Non si arrende mai, a nessun costo.", "Ein ruhiger Schwertk\u00e4mpfer von den H\u00f6fen in den H\u00fcgeln. Er wuchs in dem Dorf auf, das die R\u00e4uber verbrannten, und kehrt heim, um es zu sch\u00fctzen. Stark und best\u00e4ndig h\u00e4lt er Gegner mit seiner langen Klinge fern. St\u00e4rke: hoch. Tempo: mittel. Reichweite: lang. Spezial: Der Drehhieb trifft alle Gegner um ihn herum. Gut gegen: R\u00e4uberhaufen. Schwach gegen: schnelle Gegner. Er gibt nie auf.", "Un \u00e9p\u00e9iste calme venu des fermes des collines. Il a grandi dans le village br\u00fbl\u00e9 par les pillards et revient le d\u00e9fendre. Fort et r\u00e9gulier, il tient ses ennemis au bout de sa longue lame. Force : haute. Vitesse : moyenne. Allonge : longue. Sp\u00e9cial : la taille tournoyante frappe tous les ennemis autour de lui. Id\u00e9al contre : les groupes de pillards. Faible contre : les ennemis rapides. Il n'abandonne jamais.", "Un espadach\u00edn tranquilo de las granjas de las colinas. Creci\u00f3 en la aldea que quemaron los bandidos y ha vuelto para defenderla. Fuerte y constante, mantiene a sus enemigos a raya con su larga espada. Fuerza: alta. Velocidad: media. Alcance: largo. Especial: el tajo giratorio golpea a todos los enemigos cercanos. Ideal contra: grupos de bandidos. D\u00e9bil contra: enemigos r\u00e1pidos. Nunca se rinde.");
        t(88, "A quick fighter who strikes with both fists.", "Una lottatrice rapida che colpisce con entrambi i pugni.", "Eine schnelle K\u00e4mpferin, die mit beiden F\u00e4usten zuschl\u00e4gt.", "Une combattante rapide qui frappe des deux poings.", "Una luchadora r\u00e1pida que golpea con ambos pu\u00f1os.");
        t(89, "A heavy brawler and former blacksmith. Slow on his feet, but every blow he lands counts twice. He grabs foes and throws them into each other. Strength: very high. Speed: low. Reach: short. Special: the ground shake knocks down every foe on the screen. Best against: big, slow brutes. Weak against: archers who keep their distance. Keep him close to the fight. He fears nothing at all.", "Un lottatore pesante, un tempo fabbro. Lento sui piedi, ma ogni colpo che mette a segno conta il doppio. Afferra i nemici e li lancia uno contro l'altro. Forza: altissima. Velocit\u00e0: bassa. Portata: corta. Speciale: la scossa abbatte tutti i nemici sullo schermo. Ideale contro: bruti grossi e lenti. Debole contro: arcieri che restano lontani. Tienilo vicino alla mischia. Non ha paura di nulla e di nessuno.", "Ein schwerer Raufbold und fr\u00fcherer Schmied. Langsam auf den Beinen, doch jeder Treffer z\u00e4hlt doppelt. Er packt Gegner und wirft sie aufeinander. St\u00e4rke: sehr hoch. Tempo: niedrig. Reichweite: kurz. Spezial: Das Erdbeben wirft alle Gegner im Bild um. Gut gegen: gro\u00dfe, langsame Kerle. Schwach gegen: Bogensch\u00fctzen, die Abstand halten. Halte ihn mitten im Kampf.", "Un lutteur lourd, ancien forgeron. Lent sur ses jambes, mais chaque coup qu'il porte compte double. Il saisit ses ennemis et les projette les uns sur les autres. Force : tr\u00e8s haute. Vitesse : basse. Allonge : courte. Sp\u00e9cial : le s\u00e9isme renverse tous les ennemis \u00e0 l'\u00e9cran. Id\u00e9al contre : les grosses brutes lentes. Faible contre : les archers \u00e0 distance. Gardez-le toujours au c\u0153ur de la m\u00eal\u00e9e.", "Un luchador pesado, antes herrero. Lento de pies, pero cada golpe que acierta cuenta doble. Agarra a los enemigos y los lanza unos contra otros. Fuerza: muy alta. Velocidad: baja. Alcance: corto. Especial: el terremoto derriba a todos los enemigos en pantalla. Ideal contra: brutos grandes y lentos. D\u00e9bil contra: arqueros que guardan la distancia. Mantenlo en el combate. No teme a nadie.");
        t(90, "A hunter and archer from the forest. She keeps her foes at a distance and strikes before they can reach her. Her arrows never run out. Strength: low. Speed: high. Reach: very long. Special: a rain of arrows falls on the foes ahead of her. Best against: slow foes and long lines of raiders. Weak against: crowds that close in. Keep moving and never stand still. The forest is her home ground.", "Una cacciatrice e arciera della foresta. Tiene i nemici a distanza e colpisce prima che la raggiungano. Le sue frecce non finiscono mai. Forza: bassa. Velocit\u00e0: alta. Portata: lunghissima. Speciale: una pioggia di frecce cade sui nemici davanti a lei. Ideale contro: nemici lenti e lunghe file di predoni. Debole contro: gruppi che la circondano. Resta sempre in movimento. La foresta \u00e8 casa sua.", "Eine J\u00e4gerin und Bogensch\u00fctzin aus dem Wald. Sie h\u00e4lt Gegner auf Abstand und trifft, bevor sie herankommen. Ihre Pfeile gehen nie aus. St\u00e4rke: niedrig. Tempo: hoch. Reichweite: sehr lang. Spezial: Ein Pfeilregen f\u00e4llt auf die Gegner vor ihr. Gut gegen: langsame Gegner und lange Reihen von R\u00e4ubern. Schwach gegen: Gruppen, die sie umzingeln. Bleib immer in Bewegung. Der Wald ist ihr Zuhause.", "Une chasseuse et arch\u00e8re de la for\u00eat. Elle garde ses ennemis \u00e0 distance et frappe avant qu'ils ne l'atteignent. Ses fl\u00e8ches sont illimit\u00e9es. Force : basse. Vitesse : haute. Allonge : tr\u00e8s longue. Sp\u00e9cial : une pluie de fl\u00e8ches tombe sur les ennemis devant elle. Id\u00e9al contre : les ennemis lents et les longues files. Faible contre : les groupes qui l'encerclent. La for\u00eat est son terrain de chasse pr\u00e9f\u00e9r\u00e9.", "Una cazadora y arquera del bosque. Mantiene lejos a sus enemigos y golpea antes de que la alcancen. Sus flechas nunca se acaban. Fuerza: baja. Velocidad: alta. Alcance: muy largo. Especial: una lluvia de flechas cae sobre los enemigos de delante. Ideal contra: enemigos lentos y largas filas de bandidos. D\u00e9bil contra: grupos que la rodean. No te quedes quieta. El bosque es su hogar.");
        t(91, "An old monk with a staff and many tricks.", "Un vecchio monaco con un bastone e molti trucchi.", "Ein alter M\u00f6nch mit Stab und vielen Tricks.", "Un vieux moine avec un b\u00e2ton et bien des ruses.", "Un viejo monje con un bast\u00f3n y muchos trucos.");
        // 92..99 soft keys: 0 back, 1 menu, 2 pause, 6 exit, 7 help
        t(92, "Back", "Indietro", "Zur\u00fcck", "Retour", "Atr\u00e1s");
        t(93, "Menu", "Menu", "Men\u00fc", "Menu", "Men\u00fa");
        t(94, "Pause", "Pausa", "Pause", "Pause", "Pausa");
        t(98, "Exit", "Esci", "Ende", "Quitter", "Salir");
        t(99, "Help", "Aiuto", "Hilfe", "Aide", "Ayuda");
        // 100..168 help pages; "label: value" lines are split in two columns
        t(100, "Controls (", "Comandi (", "Steuerung (", "Commandes (", "Controles (");
        t(101, ")");
        t(102, "Page ", "Pagina ", "Seite ", "Page ", "P\u00e1gina ");
        t(103, "Joystick: Move", "Joystick: Muovi", "Joystick: Bewegen", "Joystick: D\u00e9placer", "Joystick: Mover");
        t(104, "7, 9, FIRE: Attack", "7, 9, FUOCO: Attacco", "7, 9, FEUER: Angriff", "7, 9, FEU: Attaque", "7, 9, FUEGO: Ataque");
        t(105, "*, #: Jump", "*, #: Salto", "*, #: Sprung", "*, #: Saut", "*, #: Salto");
        t(106, "0: Special", "0: Speciale", "0: Spezial", "0: Sp\u00e9cial", "0: Especial");
        t(107, "1, 2: Up", "1, 2: Su", "1, 2: Hoch", "1, 2: Haut", "1, 2: Arriba");
        t(108, "7, 8: Down", "7, 8: Gi\u00f9", "7, 8: Runter", "7, 8: Bas", "7, 8: Abajo");
        t(109, "4: Left", "4: Sinistra", "4: Links", "4: Gauche", "4: Izquierda");
        t(110, "5: Right", "5: Destra", "5: Rechts", "5: Droite", "5: Derecha");
        t(111, "9, FIRE: Attack", "9, FUOCO: Attacco", "9, FEUER: Angriff", "9, FEU: Attaque", "9, FUEGO: Ataque");
        t(112, "#: Jump", "#: Salto", "#: Sprung", "#: Saut", "#: Salto");
        t(113, "0, 6: Special", "0, 6: Speciale", "0, 6: Spezial", "0, 6: Sp\u00e9cial", "0, 6: Especial");
        t(114, "Joystick: Move", "Joystick: Muovi", "Joystick: Bewegen", "Joystick: D\u00e9placer", "Joystick: Mover");
        t(115, "FIRE: Attack", "FUOCO: Attacco", "FEUER: Angriff", "FEU: Attaque", "FUEGO: Ataque");
        t(116, "1, 3: Jump", "1, 3: Salto", "1, 3: Sprung", "1, 3: Saut", "1, 3: Salto");
        t(117, "2: Special", "2: Speciale", "2: Spezial", "2: Sp\u00e9cial", "2: Especial");
        t(118, "Basic moves", "Mosse base", "Grundbewegungen", "Mouvements de base", "Movimientos b\u00e1sicos");
        t(119, "Walk: Joystick", "Camminare: Joystick", "Gehen: Joystick", "Marcher: Joystick", "Andar: Joystick");
        t(120, "Run: Tap a direction twice", "Correre: Premi due volte una direzione", "Rennen: Richtung zweimal dr\u00fccken", "Courir: Deux fois une direction", "Correr: Pulsa dos veces una direcci\u00f3n");
        t(121, "Attack: Attack key", "Attacco: Tasto attacco", "Angriff: Angriffstaste", "Attaque: Touche attaque", "Ataque: Tecla de ataque");
        t(122, "Jump attack: Attack in the air", "Attacco in salto: Attacca in aria", "Sprungangriff: Angriff in der Luft", "Attaque saut\u00e9e: Attaque en l'air", "Ataque a\u00e9reo: Ataca en el aire");
        t(123, "Throw: Attack a foe up close", "Lancio: Attacca un nemico da vicino", "Wurf: Gegner aus der N\u00e4he angreifen", "Projection: Attaque un ennemi de pr\u00e8s", "Lanzar: Ataca a un enemigo de cerca");
        t(124, "Pick up: Attack over an item", "Raccogli: Attacca sopra un oggetto", "Aufheben: Angriff \u00fcber einem Gegenstand", "Ramasser: Attaque sur un objet", "Recoger: Ataca sobre un objeto");
        t(125, "Food: Restores health", "Cibo: Rid\u00e0 energia", "Essen: Gibt Energie zur\u00fcck", "Nourriture: Rend de la vie", "Comida: Recupera vida");
        t(126, "Rules", "Regole", "Regeln", "R\u00e8gles", "Reglas");
        t(127, "Clear each stage before the time runs out.", "Supera ogni livello prima che scada il tempo.", "Schaffe jede Stufe, bevor die Zeit abl\u00e4uft.", "Termine chaque niveau avant la fin du temps.", "Supera cada fase antes de que acabe el tiempo.");
        t(128, "Lives: One more at each score goal", "Vite: Una in pi\u00f9 a ogni traguardo", "Leben: Eins mehr bei jedem Punkteziel", "Vies: Une de plus \u00e0 chaque palier", "Vidas: Una m\u00e1s en cada meta de puntos");
        t(129, "Timer: Shown when time is short", "Tempo: Appare quando ne resta poco", "Zeit: Erscheint, wenn sie knapp wird", "Temps: Affich\u00e9 quand il en reste peu", "Tiempo: Aparece cuando queda poco");
        t(130, "LEFT/RIGHT: page", "SINISTRA/DESTRA: pagina", "LINKS/RECHTS: Seite", "GAUCHE/DROITE: page", "IZQ./DER.: p\u00e1gina");
        t(131, "/10");
        t(132, "Moves (", "Mosse (", "Z\u00fcge (", "Coups (", "Golpes (");
        t(133, "Combo: Attack 3 times", "Combo: Attacca 3 volte", "Kombo: 3-mal angreifen", "Combo: Attaque 3 fois", "Combo: Ataca 3 veces");
        t(134, "Dash attack: Run, then Attack", "Attacco in corsa: Corri, poi attacca", "Sturmangriff: Rennen, dann angreifen", "Attaque en course: Cours, puis attaque", "Ataque en carrera: Corre y ataca");
        t(136, "Special: Spinning slash", "Speciale: Fendente rotante", "Spezial: Drehhieb", "Sp\u00e9cial: Taille tournoyante", "Especial: Tajo giratorio");
        t(137, "Combo: Attack 4 times", "Combo: Attacca 4 volte", "Kombo: 4-mal angreifen", "Combo: Attaque 4 fois", "Combo: Ataca 4 veces");
        t(138, "Flying kick: Jump, then Attack", "Calcio volante: Salta, poi attacca", "Flugtritt: Springen, dann angreifen", "Coup de pied saut\u00e9: Saute, puis attaque", "Patada voladora: Salta y ataca");
        t(139, "Uppercut: UP and Attack", "Montante: SU e attacco", "Aufw\u00e4rtshaken: HOCH und Angriff", "Uppercut: HAUT et attaque", "Gancho: ARRIBA y ataque");
        t(140, "Grab: Walk into a foe", "Presa: Cammina contro un nemico", "Packen: In einen Gegner laufen", "Saisir: Marche vers un ennemi", "Agarrar: Camina hacia un enemigo");
        t(141, "Special: Whirlwind", "Speciale: Turbine", "Spezial: Wirbelwind", "Sp\u00e9cial: Tourbillon", "Especial: Torbellino");
        t(142, "Combo: Attack 2 times", "Combo: Attacca 2 volte", "Kombo: 2-mal angreifen", "Combo: Attaque 2 fois", "Combo: Ataca 2 veces");
        t(143, "Body slam: Jump, then Attack", "Schianto: Salta, poi attacca", "Bodyslam: Springen, dann angreifen", "\u00c9crasement: Saute, puis attaque", "Aplast\u00f3n: Salta y ataca");
        t(145, "Special: Ground shake", "Speciale: Scossa", "Spezial: Erdbeben", "Sp\u00e9cial: S\u00e9isme", "Especial: Terremoto");
        t(146, "Combo: Attack 3 times", "Combo: Attacca 3 volte", "Kombo: 3-mal angreifen", "Combo: Attaque 3 fois", "Combo: Ataca 3 veces");
        t(147, "Shot: Attack from afar", "Tiro: Attacca da lontano", "Schuss: Aus der Ferne angreifen", "Tir: Attaque \u00e0 distance", "Disparo: Ataca de lejos");
        t(148, "Jump shot: Jump, then Attack", "Tiro in salto: Salta, poi attacca", "Sprungschuss: Springen, dann angreifen", "Tir saut\u00e9: Saute, puis attaque", "Disparo en salto: Salta y ataca");
        t(149, "Special: Arrow rain", "Speciale: Pioggia di frecce", "Spezial: Pfeilregen", "Sp\u00e9cial: Pluie de fl\u00e8ches", "Especial: Lluvia de flechas");
        t(151, "Combo: Attack 3 times", "Combo: Attacca 3 volte", "Kombo: 3-mal angreifen", "Combo: Attaque 3 fois", "Combo: Ataca 3 veces");
        t(152, "Sweep: DOWN and Attack", "Spazzata: GI\u00d9 e attacco", "Feger: RUNTER und Angriff", "Balayage: BAS et attaque", "Barrido: ABAJO y ataque");
        t(154, "Special: Staff storm", "Speciale: Tempesta di bastone", "Spezial: Stabsturm", "Sp\u00e9cial: Temp\u00eate de b\u00e2ton", "Especial: Tormenta de bast\u00f3n");
        t(155, "Special (", "Speciale (", "Spezial (", "Sp\u00e9cial (", "Especial (");
        t(156, "The spinning slash hits all foes around you.", "Il fendente rotante colpisce tutti i nemici intorno.", "Der Drehhieb trifft alle Gegner um dich herum.", "La taille tournoyante frappe tous les ennemis autour.", "El tajo giratorio golpea a todos los enemigos cercanos.");
        t(157, "The whirlwind carries you through a group.", "Il turbine ti porta attraverso un gruppo.", "Der Wirbelwind tr\u00e4gt dich durch eine Gruppe.", "Le tourbillon te fait traverser un groupe.", "El torbellino te lleva a trav\u00e9s de un grupo.");
        t(158, "The ground shake knocks down every foe on screen.", "La scossa abbatte tutti i nemici sullo schermo.", "Das Erdbeben wirft alle Gegner im Bild um.", "Le s\u00e9isme renverse tous les ennemis \u00e0 l'\u00e9cran.", "El terremoto derriba a todos los enemigos en pantalla.");
        t(159, "Arrows fall on the foes ahead of you.", "Le frecce cadono sui nemici davanti a te.", "Pfeile fallen auf die Gegner vor dir.", "Des fl\u00e8ches tombent sur les ennemis devant toi.", "Caen flechas sobre los enemigos de delante.");
        t(160, "The staff strikes on both sides at once.", "Il bastone colpisce da entrambi i lati.", "Der Stab trifft beide Seiten zugleich.", "Le b\u00e2ton frappe des deux c\u00f4t\u00e9s \u00e0 la fois.", "El bast\u00f3n golpea a ambos lados a la vez.");
        t(162, "No fighter chosen yet.", "Nessun lottatore scelto.", "Noch kein K\u00e4mpfer gew\u00e4hlt.", "Aucun combattant choisi.", "A\u00fan no hay luchador.");
        t(163, "Start a new game and pick", "Inizia una nuova partita e", "Starte ein neues Spiel und", "Lance une partie et choisis", "Empieza una partida y elige");
        t(164, "a fighter to see the moves.", "scegli per vedere le mosse.", "w\u00e4hle, um die Z\u00fcge zu sehen.", "un combattant pour voir les coups.", "un luchador para ver los golpes.");
        t(166, "Combos (", "Combo (", "Kombos (", "Combos (", "Combos (");
        t(167, "Run and Jump: Long jump", "Corsa e salto: Salto lungo", "Rennen und Springen: Weitsprung", "Course et saut: Saut long", "Correr y saltar: Salto largo");
        t(168, "Grab and Attack: Knee strike", "Presa e attacco: Ginocchiata", "Packen und Angriff: Kniesto\u00df", "Saisie et attaque: Coup de genou", "Agarre y ataque: Rodillazo");
        // 169..218 menu and screen texts
        t(169, "Yes", "S\u00ec", "Ja", "Oui", "S\u00ed");
        t(170, "No", "No", "Nein", "Non", "No");
        t(172, " x ");
        t(174, "Stage ", "Livello ", "Stufe ", "Niveau ", "Fase ");
        t(175, "Choose a stage", "Scegli un livello", "Stufe w\u00e4hlen", "Choisis un niveau", "Elige una fase");
        t(177, "Break the targets before time runs out!", "Rompi i bersagli prima che scada il tempo!", "Zerschlag die Ziele, bevor die Zeit abl\u00e4uft!", "Casse les cibles avant la fin du temps !", "\u00a1Rompe los blancos antes de que acabe el tiempo!");
        t(178, "x");
        t(179, "Choose your fighter", "Scegli il lottatore", "W\u00e4hle deinen K\u00e4mpfer", "Choisis ton combattant", "Elige tu luchador");
        t(181, "- ");
        t(182, " -");
        t(183, "Type ", "Tipo ", "Typ ", "Type ", "Tipo ");
        t(184, "Records", "Record", "Rekorde", "Records", "R\u00e9cords");
        t(185, "New game", "Nuova partita", "Neues Spiel", "Nouvelle partie", "Nueva partida");
        t(186, "Records", "Record", "Rekorde", "Records", "R\u00e9cords");
        t(187, "Options", "Opzioni", "Optionen", "Options", "Opciones");
        t(188, "Rebuilt edition", "Edizione ricostruita", "Neu aufgebaut", "\u00c9dition refaite", "Edici\u00f3n rehecha");
        t(189, "Art: placeholders", "Grafica: provvisoria", "Grafik: Platzhalter", "Dessins: provisoires", "Gr\u00e1ficos: provisionales");
        t(190, "Press FIRE", "Premi FUOCO", "FEUER dr\u00fccken", "Appuie sur FEU", "Pulsa FUEGO");
        // 191..196 (169+22..27) boss names: results rows, HUD label, dialogue
        t(191, "Raider Chief", "Capo predone", "R\u00e4uberhauptmann", "Chef pillard", "Jefe bandido");
        t(192, "Forest Hunter", "Cacciatore", "Waldj\u00e4ger", "Chasseur", "Cazador");
        t(193, "River Guard", "Guardia del fiume", "Flussw\u00e4chter", "Garde du fleuve", "Guardia del r\u00edo");
        t(194, "Pass Warden", "Custode del passo", "Passw\u00e4chter", "Gardien du col", "Guardi\u00e1n del paso");
        t(195, "Fort Captain", "Capitano", "Festungshauptmann", "Capitaine", "Capit\u00e1n");
        // the final tally sets its score column by the width of this, the last name: the longest
        t(196, "Supreme Warlord", "Signore della guerra", "Oberster Kriegsherr", "Seigneur de guerre", "Se\u00f1or de la guerra");
        t(198, "Please wait...", "Attendere...", "Bitte warten...", "Patientez...", "Espera...");
        t(199, "Loading scene...", "Caricamento scena...", "Szene wird geladen...", "Chargement...", "Cargando escena...");
        t(200, "PAUSE", "PAUSA", "PAUSE", "PAUSE", "PAUSA");
        t(201, "Help", "Aiuto", "Hilfe", "Aide", "Ayuda");
        t(202, "Options", "Opzioni", "Optionen", "Options", "Opciones");
        t(203, "Difficulty", "Difficolt\u00e0", "Schwierigkeit", "Difficult\u00e9", "Dificultad");
        t(204, "Continues", "Continua", "Fortsetzungen", "Continues", "Continuaciones");
        t(205, "unlimited", "illimitati", "unbegrenzt", "illimit\u00e9s", "ilimitadas");
        t(206, "3 only", "solo 3", "nur 3", "3 seulement", "solo 3");
        t(207, "Sound effects", "Effetti sonori", "Soundeffekte", "Effets sonores", "Efectos de sonido");
        t(208, "Volume", "Volume", "Lautst\u00e4rke", "Volume", "Volumen");
        t(209, "Vibration", "Vibrazione", "Vibration", "Vibration", "Vibraci\u00f3n");
        t(210, "On", "S\u00ec", "An", "Oui", "S\u00ed");
        t(211, "Off", "No", "Aus", "Non", "No");
        t(212, "Controls", "Comandi", "Steuerung", "Commandes", "Controles");
        t(215, "Quit to main menu", "Torna al menu", "Zum Hauptmen\u00fc", "Retour au menu", "Volver al men\u00fa");
        t(216, "Keep playing", "Continua a giocare", "Weiterspielen", "Continuer", "Seguir jugando");
        t(218, "Controls", "Comandi", "Steuerung", "Commandes", "Controles");
        // 219..253 more help lines
        t(219, "Jump: Jump key", "Salto: Tasto salto", "Sprung: Sprungtaste", "Saut: Touche saut", "Salto: Tecla de salto");
        t(220, "Special: Costs some health", "Speciale: Costa un po' di energia", "Spezial: Kostet etwas Energie", "Sp\u00e9cial: Co\u00fbte un peu de vie", "Especial: Cuesta algo de vida");
        t(221, "Grab: Walk into a foe", "Presa: Cammina contro un nemico", "Packen: In einen Gegner laufen", "Saisir: Marche vers un ennemi", "Agarrar: Camina hacia un enemigo");
        t(222, "Weapons: Break after some hits", "Armi: Si rompono dopo alcuni colpi", "Waffen: Brechen nach einigen Treffern", "Armes: Cassent apr\u00e8s quelques coups", "Armas: Se rompen tras unos golpes");
        t(223, "Treasure: Gives points", "Tesoro: D\u00e0 punti", "Schatz: Gibt Punkte", "Tr\u00e9sor: Donne des points", "Tesoro: Da puntos");
        t(224, "Continues: Limited on Hard", "Continua: Limitati in Difficile", "Fortsetzen: Begrenzt auf Schwer", "Continues: Limit\u00e9s en Difficile", "Continuar: Limitado en Dif\u00edcil");
        t(225, "Records: Best score per fighter", "Record: Miglior punteggio", "Rekorde: Beste Punkte je K\u00e4mpfer", "Records: Meilleur score", "R\u00e9cords: Mejor puntuaci\u00f3n");
        t(226, "Dash attack: Run, then Attack", "Attacco in corsa: Corri, poi attacca", "Sturmangriff: Rennen, dann angreifen", "Attaque en course: Cours, puis attaque", "Ataque en carrera: Corre y ataca");
        t(227, "Throw: Attack while holding", "Lancio: Attacca mentre tieni", "Wurf: Angriff beim Festhalten", "Projection: Attaque en tenant", "Lanzar: Ataca mientras agarras");
        t(228, "Tip: Speed over power", "Nota: Pi\u00f9 velocit\u00e0 che forza", "Tipp: Tempo vor Kraft", "Astuce: Vitesse avant force", "Consejo: M\u00e1s velocidad que fuerza");
        t(229, "Jump and Special: Air special", "Salto e speciale: Speciale in aria", "Sprung und Spezial: Luftspezial", "Saut et sp\u00e9cial: Sp\u00e9cial a\u00e9rien", "Salto y especial: Especial a\u00e9reo");
        t(230, "Grab and Jump: Leap over", "Presa e salto: Scavalca", "Packen und Springen: \u00dcberspringen", "Saisie et saut: Saute par-dessus", "Agarre y salto: Salta por encima");
        t(231, "Stay on the move.", "Resta in movimento.", "Bleib in Bewegung.", "Reste en mouvement.", "No te quedes quieto.");
        t(232, "Keep foes at a distance.", "Tieni i nemici a distanza.", "Halte Gegner auf Abstand.", "Garde les ennemis \u00e0 distance.", "Mant\u00e9n lejos a los enemigos.");
        t(233, "Fight foes one at a time.", "Affronta un nemico alla volta.", "K\u00e4mpfe gegen einen nach dem anderen.", "Affronte un ennemi \u00e0 la fois.", "Lucha contra uno cada vez.");
        t(234, "Grab weapons when you can.", "Prendi le armi quando puoi.", "Nimm Waffen, wenn du kannst.", "Prends les armes quand tu peux.", "Coge armas cuando puedas.");
        t(235, "Leave food for when you are hurt.", "Lascia il cibo per quando sei ferito.", "Lass Essen liegen, bis du verletzt bist.", "Garde la nourriture pour plus tard.", "Deja la comida para cuando est\u00e9s herido.");
        t(236, "Watch the timer.", "Tieni d'occhio il tempo.", "Achte auf die Zeit.", "Surveille le temps.", "Vigila el tiempo.");
        t(237, "Tips (", "Consigli (", "Tipps (", "Astuces (", "Consejos (");
        t(238, "Bosses: Learn their moves", "Capi: Impara le loro mosse", "Bosse: Lerne ihre Z\u00fcge", "Chefs: Apprends leurs coups", "Jefes: Aprende sus golpes");
        t(239, "Traps: Jump over them", "Trappole: Saltale", "Fallen: Spring dar\u00fcber", "Pi\u00e8ges: Saute par-dessus", "Trampas: S\u00e1ltalas");
        t(240, "Mounts: Walk into one to ride", "Cavalcature: Toccale per salire", "Reittiere: Hineinlaufen zum Reiten", "Montures: Marche dessus pour monter", "Monturas: T\u00f3calas para montar");
        t(241, "Riding: Attack to charge", "In sella: Attacca per caricare", "Reiten: Angriff zum Ansturm", "\u00c0 cheval: Attaque pour charger", "Montado: Ataca para embestir");
        t(242, "Hit: 10 points", "Colpo: 10 punti", "Treffer: 10 Punkte", "Coup: 10 points", "Golpe: 10 puntos");
        t(243, "Stage bonus: By stage", "Bonus livello: Per livello", "Stufenbonus: Je nach Stufe", "Bonus niveau: Selon le niveau", "Bonus de fase: Seg\u00fan la fase");
        t(244, "Time bonus: 100 per second", "Bonus tempo: 100 al secondo", "Zeitbonus: 100 pro Sekunde", "Bonus temps: 100 par seconde", "Bonus de tiempo: 100 por segundo");
        t(245, "Health bonus: 100 per point", "Bonus energia: 100 per punto", "Energiebonus: 100 pro Punkt", "Bonus vie: 100 par point", "Bonus de vida: 100 por punto");
        t(246, "Item bonus: 1000 or 5000", "Bonus oggetto: 1000 o 5000", "Objektbonus: 1000 oder 5000", "Bonus objet: 1000 ou 5000", "Bonus de objeto: 1000 o 5000");
        t(247, "Full health: Bonus doubled", "Energia piena: Bonus doppio", "Volle Energie: Doppelter Bonus", "Vie pleine: Bonus doubl\u00e9", "Vida llena: Bonus doble");
        t(248, "Difficulty changes enemy health and bonuses.", "La difficolt\u00e0 cambia l'energia dei nemici e i bonus.", "Die Schwierigkeit \u00e4ndert Gegnerenergie und Boni.", "La difficult\u00e9 change la vie des ennemis et les bonus.", "La dificultad cambia la vida enemiga y los bonus.");
        t(249, "Arrows never run out.", "Le frecce non finiscono mai.", "Die Pfeile gehen nie aus.", "Les fl\u00e8ches sont illimit\u00e9es.", "Las flechas nunca se acaban.");
        t(250, "Upgrades last the whole game.", "I potenziamenti durano tutta la partita.", "Verbesserungen gelten das ganze Spiel.", "Les bonus durent toute la partie.", "Las mejoras duran toda la partida.");
        t(251, "Jump to escape a crowd.", "Salta per sfuggire alla folla.", "Spring, um einer Menge zu entkommen.", "Saute pour fuir la foule.", "Salta para escapar del grupo.");
        t(252, "You drop your weapon when hit.", "Se vieni colpito perdi l'arma.", "Bei einem Treffer verlierst du die Waffe.", "Tu perds ton arme quand tu es touch\u00e9.", "Pierdes el arma si te golpean.");
        t(253, "Throw foes into each other.", "Lancia i nemici uno contro l'altro.", "Wirf Gegner aufeinander.", "Projette les ennemis les uns sur les autres.", "Lanza a los enemigos unos contra otros.");
        // 254..279 system texts: 0..2 quit question, 3..5 error, 9 language, 10..14 names
        t(254, "Do you really", "Vuoi davvero", "Willst du das", "Veux-tu vraiment", "\u00bfDe verdad");
        t(255, "want to quit", "uscire", "Spiel wirklich", "quitter", "quieres salir");
        t(256, "the game?", "dal gioco?", "beenden?", "le jeu ?", "del juego?");
        t(257, "An error occurred.", "Si \u00e8 verificato un errore.", "Ein Fehler ist aufgetreten.", "Une erreur est survenue.", "Se ha producido un error.");
        t(258, "The game cannot", "Il gioco non pu\u00f2", "Das Spiel kann nicht", "Le jeu ne peut pas", "El juego no puede");
        t(259, "continue.", "continuare.", "weiterlaufen.", "continuer.", "continuar.");
        t(263, "Language", "Lingua", "Sprache", "Langue", "Idioma");
        t(264, "English", "Inglese", "Englisch", "Anglais", "Ingl\u00e9s");
        t(265, "Italian", "Italiano", "Italienisch", "Italien", "Italiano");
        t(266, "German", "Tedesco", "Deutsch", "Allemand", "Alem\u00e1n");
        t(267, "French", "Francese", "Franz\u00f6sisch", "Fran\u00e7ais", "Franc\u00e9s");
        t(268, "Spanish", "Spagnolo", "Spanisch", "Espagnol", "Espa\u00f1ol");
        t(269, "Continues: ", "Continua: ", "Fortsetzungen: ", "Continues : ", "Continuaciones: ");
        t(270, "Press FIRE to exit", "Premi FUOCO per uscire", "FEUER dr\u00fccken zum Beenden", "Appuie sur FEU pour quitter", "Pulsa FUEGO para salir");
        // 280..301 pickup names (item codes 32..53)
        t(280, "Horse", "Cavallo", "Pferd", "Cheval", "Caballo");
        t(281, "Gold bar", "Lingotto", "Goldbarren", "Lingot", "Lingote");
        t(282, "Jewel", "Gioiello", "Juwel", "Joyau", "Joya");
        t(283, "Coin", "Moneta", "M\u00fcnze", "Pi\u00e8ce", "Moneda");
        t(284, "Roast", "Arrosto", "Braten", "R\u00f4ti", "Asado");
        t(285, "Apple", "Mela", "Apfel", "Pomme", "Manzana");
        t(286, "Bread", "Pane", "Brot", "Pain", "Pan");
        t(287, "Fish", "Pesce", "Fisch", "Poisson", "Pescado");
        t(288, "Feast", "Banchetto", "Festmahl", "Festin", "Banquete");
        t(289, "Charm", "Amuleto", "Amulett", "Amulette", "Amuleto");
        t(290, "Crown", "Corona", "Krone", "Couronne", "Corona");
        t(291, "Sword", "Spada", "Schwert", "\u00c9p\u00e9e", "Espada");
        t(292, "Axe", "Ascia", "Axt", "Hache", "Hacha");
        t(293, "Knife", "Coltello", "Messer", "Couteau", "Cuchillo");
        t(294, "Spear", "Lancia", "Speer", "Lance", "Lanza");
        t(295, "Stick", "Bastone", "Stock", "B\u00e2ton", "Palo");
        t(296, "Hammer", "Martello", "Hammer", "Marteau", "Martillo");
        t(297, "Dagger", "Pugnale", "Dolch", "Dague", "Daga");
        t(298, "Club", "Mazza", "Keule", "Massue", "Maza");
        t(299, "Speed", "Velocit\u00e0", "Tempo", "Vitesse", "Velocidad");
        t(300, "Shield", "Scudo", "Schild", "Bouclier", "Escudo");
        t(301, "Warhorse", "Destriero", "Streitross", "Destrier", "Corcel");
        // 302..331 enemy names (302 + enemy label 0..29)
        for (int n = 0; n < 30; n++) {
            t(302 + n, "Enemy " + (n + 1), "Nemico " + (n + 1), "Gegner " + (n + 1), "Ennemi " + (n + 1), "Enemigo " + (n + 1));
        }
        return text;
    }

    // ---------------------------------------------------------------- play: stages, fighters, enemies

    /**
     * What play needs, built from a few poses and numbers: per stage a walkable map, a
     * background and a wave script; the fighters' frames, hit boxes and actions 0..91; the
     * normal enemies' (types 2..8) frames, boxes and 24 animations each; effects and the mount.
     * Frame maps are triples (image, dx, dy) from the feet; a hit row is [bx, by, bw, bh] or
     * [bx, by, bw, bh, ax, ay, aw, ah]: body and attack box as centre offset and half size.
     * Fighters are drawn facing +x, enemies and the weapon overlay facing -x; the poses below
     * are written facing +x and mirrored where needed. Script opcodes as updateSprite reads them.
     */
    static final class Play {
        static final int LOOP = 4096, SWITCH = 4097, STOP = 4098, FLAGS = 4105, MIRROR = 4104;
        static final int COOLDOWN = 4111, STAGGER = 4112, DAMAGE = 4113;

        // ------------------------------------------------------------ poses
        // Image parts, by width: body 32x48, limb 16x8, lying 48x20, crouch 32x34, rider 32x32.
        static final int BODY = 0, LIMB = 1, LYING = 2, CROUCH = 3, RIDER = 4;
        static final int[] PART_W = {32, 16, 48, 32, 32};
        static final int[] PART_H = {48, 8, 20, 34, 32};
        static final int[] STAND_BOX = {0, -24, 10, 24}, LOW_BOX = {0, -20, 11, 18}, RIDE_BOX = {0, -48, 11, 16};

        /** A pose: parts {part, x, y}, body box, attack box or null. */
        static int[][] pose(int[] body, int[] attack, int... parts) {
            return new int[][] {parts, body, attack};
        }

        /** Poses 0..39, written facing +x; a pose index is a frame offset in its bank. */
        static final int[][][] POSES = new int[40][][];

        static {
            int[][][] p = POSES;
            p[0] = pose(STAND_BOX, null, BODY, -16, -48);                                   // stand
            p[1] = pose(STAND_BOX, null, BODY, -16, -49, LIMB, -4, -8);                     // walk
            p[2] = pose(STAND_BOX, null, BODY, -16, -49, LIMB, -14, -8);
            p[3] = pose(STAND_BOX, null, BODY, -18, -48, LIMB, -26, -36);                   // wind up
            p[4] = pose(STAND_BOX, new int[] {22, -32, 14, 9}, BODY, -14, -48, LIMB, 12, -36);   // punch
            p[5] = pose(STAND_BOX, new int[] {24, -18, 14, 9}, BODY, -18, -48, LIMB, 12, -22);   // kick
            p[6] = pose(STAND_BOX, new int[] {22, -28, 14, 9}, BODY, -16, -48, LIMB, 14, -30);   // jab, shot
            p[7] = pose(STAND_BOX, new int[] {16, -50, 16, 16}, BODY, -16, -50, LIMB, 6, -60);   // uppercut
            p[8] = pose(LOW_BOX, null, CROUCH, -16, -40);                                   // jump
            p[9] = pose(LOW_BOX, new int[] {22, -22, 14, 10}, CROUCH, -16, -40, LIMB, 12, -26);  // flying kick
            p[10] = pose(STAND_BOX, null, BODY, -20, -46);                                  // hurt
            p[11] = pose(STAND_BOX, new int[] {22, -28, 14, 9}, BODY, -14, -46, LIMB, 12, -30);  // dash start
            p[12] = pose(STAND_BOX, new int[] {26, -24, 16, 10}, BODY, -12, -44, LIMB, 16, -26); // dash
            p[13] = pose(null, null, LYING, -24, -20);                                      // lying
            p[14] = pose(LOW_BOX, null, CROUCH, -16, -34);                                  // crouch
            p[15] = pose(STAND_BOX, new int[] {0, -30, 40, 22}, BODY, -16, -48, LIMB, -32, -30, LIMB, 16, -30); // spin
            p[16] = pose(STAND_BOX, null, BODY, -12, -48, LIMB, 10, -34);                   // hold, grab
            p[17] = pose(STAND_BOX, null, BODY, -14, -48, LIMB, 8, -20);                    // knee, squeeze
            p[18] = pose(STAND_BOX, null, BODY, -16, -48, LIMB, -20, -54);                  // throw
            p[19] = p[14];                                                                  // pick up
            p[20] = pose(RIDE_BOX, null, RIDER, -16, -64, LIMB, 14, -52);                   // riding shot
            p[21] = pose(RIDE_BOX, null, RIDER, -16, -64);                                  // riding
            p[22] = pose(RIDE_BOX, new int[] {24, -48, 16, 10}, RIDER, -16, -64, LIMB, 14, -52);
            p[23] = pose(RIDE_BOX, new int[] {22, -38, 18, 12}, RIDER, -16, -64, LIMB, 12, -40);
            p[24] = pose(STAND_BOX, null, BODY, -16, -52);                                  // lifted
            for (int i = 25; i < 40; i++) {
                p[i] = p[0];
            }
            p[31] = p[12];                                                                  // dash (fighter 3)
            p[32] = pose(RIDE_BOX, new int[] {26, -46, 20, 12}, RIDER, -12, -62, LIMB, 16, -50); // riding charge
            p[33] = pose(LOW_BOX, new int[] {0, -34, 34, 18}, CROUCH, -16, -44, LIMB, -30, -36, LIMB, 14, -36);
            p[34] = p[33];                                                                  // air spin
        }

        /** A frame map and hit row for pose p: images[part] is the image ref; mirrored faces -x. */
        static int[][] frame(int[][] pose, int[] images, boolean mirrored, int reach) {
            int[] parts = pose[0];
            int[] map = new int[parts.length];
            for (int i = 0; i < parts.length; i += 3) {
                map[i] = images[parts[i]];
                map[i + 1] = mirrored ? -parts[i + 1] - PART_W[parts[i]] : parts[i + 1];
                map[i + 2] = parts[i + 2];
            }
            int[] hit = new int[0];
            if (pose[1] != null) {
                hit = pose[2] == null ? pose[1].clone() : cat(pose[1], pose[2]);
                if (pose[2] != null) {
                    hit[4] += Integer.signum(hit[4]) * reach;
                    hit[6] += reach;
                }
                if (mirrored) {
                    hit[0] = -hit[0];
                    if (hit.length > 4) {
                        hit[4] = -hit[4];
                    }
                }
            }
            return new int[][] {map, hit};
        }

        // ------------------------------------------------------------ fighters (p_*.bin)

        static final int WEAPON_FRAME = 40;            // frames 40..53: weapon w held / swung
        static final int[] WEAPON_SLOT = {160, 161, 164, 167, 169, 179, 179};   // weaponFrames - 8192

        /** Bank-0 frames 0..53 of fighter c: {maps, hits}. */
        static int[][][] fighterFrames(int c) {
            int[] images = {0, 1, 2, 3, 4};       // imageSlots[k] = the fighter's image base + k
            int reach = c == 2 ? 4 : 0;           // fighter 2 reaches further
            int[] body = kind(SPRITE_BASE[c]);    // the body image keeps its own size: feet at 0
            int[][] maps = new int[54][];
            int[][] hits = new int[54][];
            for (int f = 0; f < 40; f++) {
                int[][] fr = frame(POSES[f], images, false, reach);
                for (int i = 0; i < fr[0].length; i += 3) {
                    if (fr[0][i] == BODY) {
                        fr[0][i + 1] += PART_W[BODY] / 2 - body[2] / 2;
                        fr[0][i + 2] += PART_H[BODY] - body[3];
                    }
                }
                maps[f] = fr[0];
                hits[f] = fr[1];
            }
            for (int w = 0; w < 7; w++) {         // the overlay (slot 93) is drawn facing -x
                maps[WEAPON_FRAME + 2 * w] = new int[] {WEAPON_SLOT[w], -34, -44};
                maps[WEAPON_FRAME + 2 * w + 1] = new int[] {WEAPON_SLOT[w], -48, -50};
                hits[WEAPON_FRAME + 2 * w] = new int[0];
                hits[WEAPON_FRAME + 2 * w + 1] = new int[0];
            }
            return new int[][][] {maps, hits};
        }

        /** An attack: victim cooldown, stagger, damage, then frames and ticks, ending in idle. */
        static int[] attack(int cooldown, int stagger, int damage, int end, int... frames) {
            return cat(new int[] {COOLDOWN, cooldown, STAGGER, stagger, DAMAGE, damage}, frames, end < 0
                    ? new int[] {STOP, 0} : new int[] {SWITCH, end});
        }

        /** Actions 0..92 of fighter c (setPlayerAction numbers; 44..91 the weapon overlay). */
        static int[][] fighterActions(int c) {
            int[][] a = new int[93][];
            int[] idle = {0, 12, LOOP, 0};
            Arrays.fill(a, new int[] {0, 4, STOP, 0});
            int hit = c == 2 ? 2 : c == 3 ? -1 : 0;       // fighter 2 hits harder, 3 shoots
            int dashFrame = c == 1 ? 11 : c == 3 ? 31 : 12; // the frame the dash moves on
            a[0] = idle;
            a[1] = new int[] {1, 3, 2, 3, LOOP, 0};
            a[2] = idle;
            // combo: 3 -> 4 -> 6 (comboNext); 6 knocks down
            a[3] = attack(6, 2, 6 + hit, 2, 3, 1, 4, 3, 3, 1);
            a[4] = attack(6, 2, 7 + hit, 2, 3, 1, 5, 3, 3, 1);
            a[6] = attack(10, 4, 10 + hit, 2, 14, 1, 7, 4, 0, 3);
            a[5] = new int[] {15, 3, 0, 1, 15, 3, 0, 1, 15, 3, STOP, 0};        // special (state 33)
            a[7] = attack(8, 6, 9 + hit, -1, 11, 2, dashFrame, 8);           // dash (state 8)
            a[8] = attack(8, 6, 8 + hit, -1, 8, 4, 9, 20);                   // jump kick (state 9)
            a[9] = attack(6, 3, 8, -1, 21, 1, 22, 3, 21, 2);                 // riding attacks
            a[11] = attack(8, 4, 10, -1, 22, 2, 23, 4);
            // fighter 3 shoots at the end of the second frame (script position 4)
            a[12] = c == 3 ? new int[] {23, 2, 22, 4, 23, 2, STOP, 0} : attack(8, 6, 10, -1, 23, 6);
            a[13] = attack(10, 6, 12, -1, 32, 12);
            a[14] = new int[] {10, 3, 13, 40, STOP, 0};                        // knocked down
            a[15] = new int[] {10, 3, 13, 60, STOP, 0};                        // down for good
            a[16] = new int[] {16, 1, 17, 4, 16, 1, SWITCH, 20};               // knee, back to hold
            a[17] = new int[] {16, 2, 18, 6, STOP, 0};                         // throw
            a[18] = new int[] {14, 3, 8, 16, STOP, 0};                         // leap with a foe
            a[19] = new int[] {19, 4, STOP, 0};                                // pick up
            a[20] = new int[] {16, 10, LOOP, 0};                               // hold a foe
            a[22] = new int[] {19, 4, 7, 8, STOP, 0};                          // lift a foe
            a[23] = new int[] {10, 4, STOP, 0};                                // flinch, grabbed
            a[24] = new int[] {3, 3, 6, 1, 3, 3, STOP, 0};                     // fighter 3: one arrow
            a[25] = new int[] {6, 1, 3, 1, 6, 1, 3, 1, 6, 1, 3, 2, STOP, 0};   // three arrows
            a[28] = new int[] {3, 2, 4, 3, 3, 2, SWITCH, 0};                    // bonus stage: a strike
            a[30] = new int[] {20, 2, 21, 2, 20, 2, 21, 2, 20, 2, STOP, 0};   // riding shots
            a[31] = a[30];
            a[32] = new int[] {21, 12, LOOP, 0};                               // riding
            a[33] = new int[] {21, 2, 22, 3, 23, 3, 22, 3, STOP, 0};
            a[34] = attack(8, 6, 10, -1, 32, 14);
            a[35] = attack(8, 6, 10, -1, 23, 10);
            a[36] = attack(8, 6, 10, -1, 22, 10);
            a[37] = new int[] {21, 4, STOP, 0};
            a[38] = attack(6, 3, 8, -1, 22, 4);
            a[40] = attack(6, 3, 8, -1, 22, 6);
            a[41] = new int[] {14, 6, STOP, 0};                                // get up
            // double-tap up: a leap whose frames the code watches (39)
            a[39] = c == 2 ? attack(8, 6, 12, -1, 14, 2, 34, 40)
                    : c == 3 ? attack(8, 6, 10, -1, 33, 60, 9, 40)
                    : c == 1 ? attack(8, 6, 10, -1, 9, 6)
                    : attack(8, 6, 12, -1, 15, 60, 14, 3);
            for (int w = 0; w < 7; w++) {         // 44 + 7(w-1) + 0 idle, 1 walk, 2 swing, 3 jump, 4 dash, 5 pick up
                int held = WEAPON_FRAME + 2 * w, swing = held + 1;
                int[] hold = {held, 12, LOOP, 0};
                a[44 + 7 * w] = hold;
                a[45 + 7 * w] = hold;
                a[46 + 7 * w] = new int[] {held, 1, swing, 3, held, 1, STOP, 0};
                a[47 + 7 * w] = hold;
                a[48 + 7 * w] = new int[] {swing, 10, STOP, 0};
                a[49 + 7 * w] = hold;
                a[50 + 7 * w] = hold;
            }
            return a;
        }

        // ------------------------------------------------------------ enemies (bank 1, 93..260)

        static final int ENEMY_FRAMES = 16;   // frames 512 + 16 BLOCK[type - 2] + pose
        // each type's block holds the frames the code watches for it: type 2 521 (its squeeze),
        // type 4 540 (its shot), type 5 549 and 554 (its shots), so each draws its own images
        static final int[] BLOCK = {0, 3, 1, 2, 4, 5, 6};

        static int firstFrame(int t) {
            return 512 + ENEMY_FRAMES * BLOCK[t - 2];
        }
        // enemy frame -> pose: stand, walk, walk, wind up, punch, kick, hurt, lying, crouch,
        // squeeze (type 2: frame 521 hurts), grab, jump, jump kick, dash, lifted, sit
        static final int[] ENEMY_POSE = {0, 1, 2, 3, 4, 5, 10, 13, 14, 17, 16, 8, 9, 12, 24, 14};

        /** Image group per type 2..8 (animImageIds rows) and the first image in it. */
        static final int[] GROUP = {0, 1, 2, 3, 4, 5, 0};
        static final int[] GROUP_FIRST = {637, 653, 664, 675, 694, 706};
        static final int[] GROUP_OFFSET = {0, 0, 0, 0, 0, 0, 4};

        /** Archive id of image part k (body, limb, lying, crouch) of enemy type t. */
        static int enemyImage(int t, int k) {
            return GROUP_FIRST[GROUP[t - 2]] + GROUP_OFFSET[t - 2] + k;
        }

        /** Bank-1 frames: {maps, hits}, row firstFrame(t) - 512 + pose. */
        static int[][][] enemyFrames() {
            int[][] maps = new int[7 * ENEMY_FRAMES][];
            int[][] hits = new int[7 * ENEMY_FRAMES][];
            for (int t = 2; t <= 8; t++) {
                // variantSlots column = archive id - 637, image ref = 449 + column
                int[] images = new int[5];
                for (int k = 0; k < 4; k++) {
                    images[k] = 449 + enemyImage(t, k) - 637;
                }
                images[RIDER] = images[BODY];
                for (int f = 0; f < ENEMY_FRAMES; f++) {
                    int[][] fr = frame(POSES[ENEMY_POSE[f]], images, true, t == 8 ? 4 : 0);
                    maps[firstFrame(t) - 512 + f] = fr[0];
                    hits[firstFrame(t) - 512 + f] = fr[1];
                }
            }
            return new int[][][] {maps, hits};
        }

        /** Per type 2..8: punch damage, stagger of the strong hit, hit points of subtypes, kill score. */
        static final int[] DAMAGE_OF = {5, 6, 7, 7, 6, 8, 9};
        /**
         * Attack states picked by the AI (attackStates): 4 punch/kick, 15/20 jump attacks, 24 special,
         * 25 dash, 36/50 tackles; the shooters' states whose animations updateEnemy plays: type 4
         * 73 (164), type 5 75/77 (188/187), type 7 79 (230), type 8 81/83 (260/259).
         */
        static final int[][] MOVES = {
            {4, 4, 25}, {4, 4, 20}, {4, 15, 25, 73}, {4, 50, 50, 75, 77}, {4, 4, 24}, {20, 15, 4, 79},
            {4, 25, 36, 81, 83},
        };

        /**
         * attackStates rows, types 2..14. Bosses (updateBoss): 9 leaps (64) and dives from the
         * right (68), 10 rushes (48), 11 throws (52), 12 shoots (84), 13 grabs from its punch,
         * 14 always throws (71, not read from here).
         */
        static final int[][] BOSS_MOVES = {{64, 68, 4}, {4, 48}, {4, 52}, {4, 84}, {4}, {4}};

        static int[][] moves() {
            int[][] rows = repeat(13, 0);
            System.arraycopy(MOVES, 0, rows, 0, MOVES.length);
            System.arraycopy(BOSS_MOVES, 0, rows, MOVES.length, BOSS_MOVES.length);
            return rows;
        }

        /** Enemy type whose frames boss type t (9..14) borrows. */
        static final int[] BOSS_LOOK = {8, 5, 7, 3, 6, 4};

        /**
         * The 24 animations of boss type t (93 + 24 (t - 2) + k), an enemy's set with the fixed
         * ones updateBoss plays. Scripts whose frames the code counts start with a frame.
         */
        static int[][] bossAnimations(int t) {
            int[][] a = enemyAnimations(BOSS_LOOK[t - 9]).clone();
            int f = firstFrame(BOSS_LOOK[t - 9]);
            if (t == 9) {
                a[17] = new int[] {f + 11, 40, LOOP, 0};                                   // 278 leap
                a[18] = new int[] {f + 12, 40, LOOP, 0};                                   // 279 dive
                a[22] = new int[] {f + 15, 20, LOOP, 0};                                   // 283 arrival
                a[23] = new int[] {f + 8, 8, f + 11, 4, STOP, 0};                          // 284 crouch
            } else if (t == 12) {
                a[22] = new int[] {f + 3, 4, f + 6, 6, f + 3, 3, STOP, 0};                 // 355 shot
                a[23] = new int[] {f + 8, 8, STOP, 0};                                     // 356 landing
            } else if (t == 13) {
                a[19] = new int[] {f + 10, 8, f + 9, 8, STOP, 0};                          // 376 throw
                a[23] = new int[] {f + 11, 24, STOP, 0};                                   // 380 leap
            } else if (t == 14) {
                a[23] = new int[] {f + 3, 6, f + 4, 6, STOP, 0};                           // 404 throw
            }
            return a;
        }

        /** The 24 animations of enemy type t (93 + 24 (t - 2) + k). */
        static int[][] enemyAnimations(int t) {
            int f = firstFrame(t);
            int d = DAMAGE_OF[t - 2];
            int[][] a = new int[24][];
            a[0] = new int[] {f, 20, LOOP, 0};                                             // idle
            a[1] = new int[] {f + 1, 4, f + 2, 4, LOOP, 0};                               // walk
            a[2] = new int[] {f + 1, 2, f + 2, 2, LOOP, 0};                               // run
            a[3] = attack(10, 6, d, -1, f + 3, 4, f + 4, 4, f + 3, 3);                   // punch
            a[4] = attack(12, 10, d + 2, -1, f + 3, 5, f + 5, 4, f + 3, 3);              // kick
            a[5] = attack(12, 10, d + 2, -1, f + 13, 3, f + 4, 3, f + 5, 3);             // spin
            a[6] = attack(12, 12, d + 2, -1, f + 12, 40);                                  // jump attack
            // tackle: the flag marks the frames that hit (state 51)
            a[7] = new int[] {COOLDOWN, 12, STAGGER, 20, DAMAGE, d + 3, f + 3, 3, FLAGS, 1, f + 13, 10, STOP, 0};
            a[8] = attack(12, 12, d + 2, -1, f + 13, 12);                                  // dash
            a[9] = new int[] {f, 4, STOP, 0};
            a[10] = attack(14, 20, d + 4, -1, f + 3, 6, f + 5, 3, f + 4, 3, f + 5, 3);  // specials
            a[11] = a[10];
            a[12] = new int[] {f + 6, 5, STOP, 0};                                         // hit
            a[13] = a[12];
            a[14] = new int[] {f + 6, 3, f + 7, 70, STOP, 0};                              // death
            a[15] = new int[] {f + 6, 3, f + 7, 28, f + 8, 10, f, 10, STOP, 0};           // knocked down
            a[16] = new int[] {f + 14, 10, LOOP, 0};                                       // held
            a[17] = a[9];
            a[18] = new int[] {f + 11, 40, STOP, 0};                                       // jump
            // grab: type 2 squeezes on frame 521 three times, type 6 lifts at the end of its
            // first frame and throws at the end of its second
            // (the code counts script positions here, so no opcodes before the frames)
            a[19] = t == 6 ? new int[] {f + 10, 6, f + 9, 6, f + 10, 4, STOP, 0}
                    : new int[] {f + 10, 5, f + 9, 0, f + 10, 5, f + 9, 0, f + 10, 5, f + 9, 0, f + 10, 4, STOP, 0};
            a[20] = new int[] {f + 8, 6, f, 4, STOP, 0};                                   // get up
            a[21] = new int[] {f + 6, 4, f, 30, STOP, 0};                                  // weapon hit: pushed back, dazed
            a[22] = new int[] {f + 15, 20, LOOP, 0};                                       // waiting
            a[23] = a[6];
            // shooters: the shot leaves on the first tick of the frame updateEnemy watches
            if (t == 4) {
                a[23] = new int[] {f + 3, 4, 540, 4, f + 3, 3, STOP, 0};                 // 164: frame 540
            } else if (t == 5) {
                a[23] = new int[] {f + 3, 4, 549, 4, f + 3, 3, STOP, 0};                 // 188: frame 549
                a[22] = new int[] {f + 3, 4, 554, 4, f + 3, 3, STOP, 0};                 // 187: frame 554
            } else if (t == 7) {
                a[17] = new int[] {f + 11, 3, LOOP, 0};                                    // 230: tumble
            } else if (t == 8) {
                a[23] = new int[] {f + 3, 3, f + 4, 3, f + 3, 3, f + 4, 3, f + 3, 2, STOP, 0};   // 260: two shots
                a[22] = new int[] {f + 8, 6, f + 11, 10, STOP, 0};                        // 259: leap
            }
            return a;
        }

        // ------------------------------------------------------------ effects and mount

        /** Bank-2 frames: sparks, stars, shots (slot 128: a small white square). */
        static int[][] effectFrames() {
            return new int[][] {
                {128, -4, -4},                                                 // 1024 spark
                {128, -4, -4, 128, -12, -4, 128, 4, -4, 128, -4, -12, 128, -4, 4},   // 1025 burst
                {128, -12, -8, 128, 6, -12},                                   // 1026 stars
                {128, -10, -12, 128, 4, -6},                                   // 1027
                {128, -12, -4, 128, -4, -4, 128, 4, -4},                      // 1028 arrow, shot
                {128, -8, -8, 128, 0, -8, 128, -8, 0, 128, 0, 0},             // 1029 big shot
                {113, -8, -16},                                                // 1030, 1031 the bonus
                {112, -8, -16},                                                // stage's markers
            };
        }

        /** Mount images: variantSlots columns 103..105 (archive 740..742), refs 552..554. */
        static final int HORSE = 552, HEAD = 553, LEGS = 554;

        /** Bank-4 frames 2048..2065 of the mount, drawn facing +x. */
        static int[][] mountFrames() {
            int[][] m = new int[18][];
            int[] stand = {HEAD, 20, -54, HORSE, -28, -42, LEGS, -22, -12};
            Arrays.fill(m, stand);
            m[1] = new int[] {HEAD, 20, -55, HORSE, -28, -43, LEGS, -18, -12};
            m[2] = new int[] {HEAD, 20, -53, HORSE, -28, -41, LEGS, -26, -12};
            m[3] = new int[] {HEAD, 24, -50, HORSE, -26, -40, LEGS, -14, -12};
            m[4] = new int[] {HEAD, 22, -52, HORSE, -28, -42, LEGS, -30, -12};
            m[5] = new int[] {HEAD, 20, -56, HORSE, -28, -42, LEGS, -44, -22};            // kick
            m[17] = new int[] {HORSE, -28, -42, LEGS, -22, -12};                          // turning
            return m;
        }

        /** Rows 93..444 of animScripts: enemies 93..260; effects, shots and mount 405..430. */
        static int[][] animations() {
            int[][] rows = repeat(352, ANIM_STOP);
            for (int t = 2; t <= 14; t++) {
                int[][] a = t <= 8 ? enemyAnimations(t) : bossAnimations(t);
                for (int k = 0; k < 24; k++) {
                    rows[24 * (t - 2) + k] = a[k];
                }
            }
            int[] shot = {1028, 10, LOOP, 0};
            set(rows, 405, shot);                                  // enemy shots
            set(rows, 410, new int[] {1025, 8, STOP, 0});          // after-image
            set(rows, 411, new int[] {1029, 10, LOOP, 0});         // mount shot
            set(rows, 412, new int[] {1026, 3, 1027, 3, LOOP, 0}); // dizzy stars
            set(rows, 413, new int[] {1025, 20, STOP, 0});
            set(rows, 414, new int[] {1025, 20, STOP, 0});
            set(rows, 415, shot);
            for (int id = 416; id <= 419; id++) {
                set(rows, id, shot);                               // arrows
            }
            set(rows, 420, new int[] {1025, 6, STOP, 0});
            set(rows, 421, shot);
            set(rows, 422, shot);                                  // thrown weapon, shot
            set(rows, 423, new int[] {2048, 20, LOOP, 0});         // mount: idle
            set(rows, 424, new int[] {2049, 3, 2050, 3, LOOP, 0}); // walk
            set(rows, 425, new int[] {2049, 2, MIRROR, 0, 2065, 0, 2050, 2, STOP, 0});   // turn
            set(rows, 426, new int[] {2053, 6, STOP, 0});          // kick
            set(rows, 427, new int[] {2051, 2, 2052, 2, LOOP, 0}); // run
            set(rows, 428, new int[] {2053, 8, LOOP, 0});          // charge
            set(rows, 429, new int[] {1024, 1, 1025, 2, STOP, 0}); // hit spark
            set(rows, 430, new int[] {1025, 2, 1029, 2, STOP, 0}); // weapon spark
            // bonus stage (initLevelData): a knocked marker flies off; the onlooker, a type-2 foe
            set(rows, 441, new int[] {1030, 2, 1025, 2, 1031, 2, 1025, 2, STOP, 0});
            set(rows, 444, new int[] {512, 20, LOOP, 0});
            return rows;
        }

        static void set(int[][] rows, int action, int[] script) {
            rows[action - 93] = script;
        }

        // ------------------------------------------------------------ stages

        /** Per stage: map slot (levelTable), level width, wall and ground images. */
        static final int[] SLOT = {0, 1, 2, 4, 9, 10};
        static final int[] WIDTH = {1400, 2200, 1100, 1600, 1500, 1200};
        /** Background images, imageSlots slots 202 + j for j the loader builds (123..134). */
        static final int TILE = 80, WALL_H = 70;
        static int wall(int stage) {
            return 325 + 2 * stage;
        }
        static int ground(int stage) {
            return 326 + 2 * stage;
        }
        static final int PILLAR = 272, ROCK = 274;   // j 70 and 72 (archive 460, 462)

        /** Walkable boxes (cx, cy, half w, half h) of a stage, sorted by left edge. */
        static int[] walkable(int stage) {
            int w = WIDTH[stage];
            int split = w / 3;
            // left, top, right, bottom in map coordinates (screen y = map y + 42): the ground
            // from y 72 to 198, narrowing to y 100 past the first third; a strip at the far end
            int[][] c = {{-20, 72, split + 20, 198}, {split, 100, w, 198}, {w - 20, 182, w, 198}};
            if (SLOT[stage] == 4) {   // buildHitBoxes moves these edges of map slot 4: undo it
                c[0][1] -= 1;
                c[0][2] -= 16;
                c[0][3] -= 27;
                c[1][0] -= 17;
                c[1][3] -= 15;
                c[2][0] += 10;
            }
            int[] boxes = new int[12];
            for (int i = 0; i < 3; i++) {
                boxes[4 * i] = (c[i][0] + c[i][2]) / 2;
                boxes[4 * i + 1] = (c[i][1] + c[i][3]) / 2;
                boxes[4 * i + 2] = c[i][2] - boxes[4 * i];
                boxes[4 * i + 3] = c[i][3] - boxes[4 * i + 1];
            }
            return boxes;
        }

        /** Background triples (image slot, x, y): decorations first (drawn on top). */
        static int[] background(int stage) {
            int w = WIDTH[stage];
            int[] out = new int[0];
            for (int x = 200; x < w; x += 280) {
                out = cat(out, new int[] {x % 560 == 200 ? PILLAR : ROCK, x, x % 560 == 200 ? -20 : 40});
            }
            for (int x = 0; x < w + TILE; x += TILE) {
                out = cat(out, new int[] {wall(stage), x, 0, ground(stage), x, WALL_H});
            }
            return out;
        }

        /** Image loads of stage s (levelImageLoads row): background, enemy images in 3 colours, mount. */
        static int[] stageImages(int stage) {
            int[] out = {143, 144, wall(stage), ground(stage), PILLAR, ROCK};
            out = cat(out, new int[] {8192 + 2, 4096 + 273});   // 3 copies, palettes 2 and 3
            for (int t = 2; t <= 8; t++) {
                for (int k = 0; k < 4; k++) {
                    out = cat(out, new int[] {449 + enemyImage(t, k) - 637});
                }
            }
            return stage <= 2 ? cat(out, new int[] {HORSE, HEAD, LEGS}) : out;
        }

        /**
         * Image loads of the bonus stage (row 7): its ground (337) and piece (338) and the
         * onlooker (animation 444), a type-2 foe; markers 112/113 are HUD slots.
         */
        static int[] bonusImages() {
            int[] out = {143, 144, 337, 338, 8192 + 2, 4096 + 273};
            for (int k = 0; k < 4; k++) {
                out = cat(out, new int[] {449 + enemyImage(2, k) - 637});
            }
            return out;
        }

        /** A spawn: type, subtype (hit points row, label, kill score), hit points column, colour, drop. */
        static int[] enemy(int type, int sub, int column, int colour, int drop) {
            return new int[] {type, sub, column, colour, drop, 0, 0, 0};
        }

        /** Subtype s = type - 2 (+7 for the tougher kind): hit points by column, kill score. */
        static int[][] hitPoints() {
            int[][] hp = new int[37][];           // up to 36: the HUD reads 31.. as boss names
            for (int s = 0; s < 37; s++) {
                int base = s >= 31 ? 200 : 24 + 6 * (s % 7) + (s % 14 >= 7 ? 20 : 0);
                hp[s] = new int[] {base, base + 10, base + 20};
            }
            return hp;
        }

        static int[] killScores() {
            int[] score = new int[37];
            for (int s = 0; s < 37; s++) {
                score[s] = s >= 31 ? 5000 : 300 + 100 * (s % 7) + (s % 14 >= 7 ? 500 : 0);
            }
            return score;
        }

        /** Score per fighter action (hitScores, actions 0..38). */
        static int[] hitScores() {
            int[] s = fill(39, 20);
            s[3] = 50;
            s[4] = 60;
            s[6] = 100;
            s[7] = 80;
            s[8] = 80;
            return s;
        }

        /**
         * Wave rows: the first sets the scroll limit (69, or 71 to the left) and up to five
         * spawns; rows run as the view passes the last limit with the wave cleared. Each stage's
         * last row brings its boss, whose death ends the stage; a 64 row closes the script.
         */
        // ------------------------------------------------------------ objects and items

        /**
         * objectFrames, types 24..63: a static frame 8192 + slot. Crates and obstacles 24..31
         * show slots 145..152 (archive 291..298), items 32..53 slots 104..125 (archive 250..271).
         */
        static int[] objectFrames() {
            int[] a = new int[40];
            for (int t = 24; t < 64; t++) {
                a[t - 24] = 8192 + (t < 32 ? 145 + t - 24 : t <= 53 ? 104 + t - 32 : 104);
            }
            return a;
        }

        /**
         * map_evt of a stage: {type, drop (items: unused), state, x, y} per object, y in map
         * coordinates (ground 72..198). Crates 24..27 and 31 break at the first blow, 30 takes
         * three, 29 is a trap; items lie ready to pick up. Drops use item ids 32..53.
         */
        static int[] objects(int stage) {
            int w = WIDTH[stage];
            int[] crates = {24, 25, 26, 27, 31, 30};
            int[] drops = {37, 43, 33, 38, 44, 36};
            int[] out = {};
            for (int k = 0; k < 3; k++) {
                int x = 420 + (w - 600) * k / 3;     // past the first wave's ground
                // the barrel (30) only breaks and gives way to a player walking right: stage 2 runs left
                int t = k == 1 && stage != 2 ? 30 : crates[(stage + k) % crates.length];
                int drop = k == 0 && (stage == 1 || stage == 2) ? 32 : drops[(stage + 2 * k) % drops.length];   // 32 calls the mount
                out = cat(out, new int[] {t, drop, 0, x, 150 - 20 * k});
            }
            out = cat(out, new int[] {29, 0, 0, w / 2 + 40, 120});                     // a trap
            out = cat(out, new int[] {35 + stage % 3, 0, 0, 260, 130});                 // score item
            out = cat(out, new int[] {43 + stage, 0, 0, 360, 110});                     // a weapon
            if (stage <= 1) {
                out = cat(out, new int[] {41, 0, 0, 560, 140});                         // the charm
            }
            return out;
        }

        /** Each stage's boss type; stage 3's (13) is landed by its meeting scene 13. */
        static final int[] BOSS_TYPE = {9, 10, 11, 13, 12, 14};

        static int[][] waves() {
            java.util.List<int[]> rows = new java.util.ArrayList<>();
            int[][][] stageWaves = {
                {{2, 3, 2}, {3, 4, 2, 6}, {4, 5, 6, 7}, {5, 7, 8, 3, 2}, {8, 6, 4}},
                {{3, 2, 4}, {5, 6, 3}, {7, 8, 2, 4}, {6, 5, 7, 8}},
                {{4, 3, 2}, {6, 7, 5}, {8, 4, 3, 2}},
                {{5, 6, 2}, {7, 3, 4, 8}, {2, 6, 5, 7}, {8, 8, 4}},
                {{6, 7, 3}, {8, 4, 5, 2}, {3, 6, 7, 8}},
                {{7, 8, 5}, {4, 6, 2, 3}},
            };
            for (int s = 0; s < 6; s++) {
                int w = WIDTH[s];
                int n = stageWaves[s].length;
                if (s == 1) {              // opens scrolled to 936: a trigger's scene brings the view back
                    rows.add(new int[] {72, 7, 0, 0, 0, 0, 0, 0});
                }
                for (int i = 0; i < n; i++) {
                    int limit;
                    int[] cmd;
                    if (s == 2) {          // runs right to left from the view at 784
                        limit = 544 - (544 * (i + 1)) / n;
                        cmd = new int[] {69, 0, 0, 0, 0, limit, 0, 0};
                    } else {
                        limit = 120 + ((w - 240 - 120) * i) / (n - 1);
                        cmd = new int[] {69, 0, 0, 0, 0, limit, 0, 0};
                    }
                    for (int k = 0; k < stageWaves[s][i].length; k++) {
                        int t = stageWaves[s][i][k];
                        int tough = (i + k + s) % 3 == 2 ? 7 : 0;
                        // food sometimes; power or the shield once the upgrade card allows it
                        int drop = k == 1 && i % 2 == 1 ? 37 + i % 3 : k == 2 && i == 1 ? 51 + s % 2 : 0;
                        // a type keeps one colour in a stage, as a group's freed bytes come back
                        // only with those of its first image: a colour first met in a later wave
                        // would miss them. s + t gives 0 to the type that stage 3's boss looks like.
                        cmd = cat(cmd, enemy(t, t - 2 + tough, 1 + (s + i) % 3, s + t, drop));
                    }
                    if (i == n - 1) {      // the boss ends the stage: no exit row after it
                        cmd = cat(cmd, enemy(BOSS_TYPE[s], 31 + s, 1, 0, 0));
                    }
                    rows.add(cmd);
                }
                rows.add(new int[] {64, 0, 0, 0, 0, 0, 0, 0});
            }
            return rows.toArray(new int[0][]);
        }

        /** Image sizes and colours (archive ids), read after ResourceGenerator.IMAGES. */
        static final int[][] IMAGES = images();

        static int[][] images() {
            java.util.List<int[]> rows = new java.util.ArrayList<>();
            for (int c = 0; c < 5; c++) {           // the body (part 0) is as IMAGES has it
                int colour = 0;
                for (int[] k : ResourceGenerator.IMAGES) {
                    colour = SPRITE_BASE[c] >= k[0] && SPRITE_BASE[c] <= k[1] ? k[4] : colour;
                }
                for (int k = LIMB; k <= RIDER; k++) {
                    int id = SPRITE_BASE[c] + k;
                    rows.add(new int[] {id, id, PART_W[k], PART_H[k], k == LIMB ? 0xF0E0C0 : colour});
                }
            }
            for (int t = 2; t <= 8; t++) {        // recoloured by palettes; group 2 keeps its own
                for (int k = 0; k < 4; k++) {
                    rows.add(new int[] {enemyImage(t, k), enemyImage(t, k), PART_W[k], PART_H[k], 0x30A0A0});
                }
            }
            for (int id = 250; id <= 271; id++) {      // items 32..53, each its own colour
                rows.add(new int[] {id, id, id >= 262 && id <= 264 ? 32 : 16, id >= 262 && id <= 264 ? 32 : 16, hue(id - 250, 22, 0.7f)});
            }
            rows.add(new int[] {291, 298, 36, 30, 0x8B6B3B});    // crates and obstacles 24..31
            rows.add(new int[] {740, 740, 56, 32, 0x8B5A2B});    // mount body, head, legs
            rows.add(new int[] {741, 741, 20, 24, 0x8B5A2B});
            rows.add(new int[] {742, 742, 44, 12, 0x5A3A1B});
            for (int s = 0; s < 6; s++) {         // slot 202 + j is archive id 390 + j
                rows.add(new int[] {wall(s) + 188, wall(s) + 188, TILE, WALL_H, hue(s, 6, 0.1f) & 0x7F7F7F});
                rows.add(new int[] {ground(s) + 188, ground(s) + 188, TILE, 130, hue(s, 6, 0.3f) & 0x9F9F9F});
            }
            rows.add(new int[] {PILLAR + 188, PILLAR + 188, 20, 110, 0xA0A0A0});
            rows.add(new int[] {ROCK + 188, ROCK + 188, 40, 24, 0x707070});
            return rows.toArray(new int[0][]);
        }

        static int[] cat(int[]... parts) {
            int n = 0;
            for (int[] p : parts) {
                n += p.length;
            }
            int[] out = new int[n];
            int i = 0;
            for (int[] p : parts) {
                System.arraycopy(p, 0, out, i, p.length);
                i += p.length;
            }
            return out;
        }
    }

    // ---------------------------------------------------------------- helpers

    public static void main(String[] args) throws IOException {
        writeArchive();
        writeData();
        writeMaps();
        writeCharacters();
        writeLooseFiles();
    }

    static void write(String name, byte[] data) throws IOException {
        Path p = OUT.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
        System.out.println(data.length + "\t" + p);
    }

    static int[] fill(int n, int value) {
        int[] a = new int[n];
        Arrays.fill(a, value);
        return a;
    }

    static int[][] repeat(int n, int... row) {
        int[][] rows = new int[n][];
        Arrays.fill(rows, row);
        return rows;
    }

    static int[] times(int n, int[] group) {
        int[] a = new int[n * group.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = group[i % group.length];
        }
        return a;
    }

    /** Big-endian writer: flat() is "u16 n, n x s16"; table() is "u16 rows, flat row...". */
    static final class Out extends ByteArrayOutputStream {
        Out u16(int v) {
            write(v >> 8);
            write(v);
            return this;
        }

        Out u32(int v) {
            return u16(v >>> 16).u16(v & 0xFFFF);
        }

        Out bytes(int... b) {
            for (int v : b) {
                write(v);
            }
            return this;
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Out flat(int... values) {
            u16(values.length);
            for (int v : values) {
                u16(v);
            }
            return this;
        }

        Out table(int[]... rows) {
            u16(rows.length);
            for (int[] r : rows) {
                flat(r);
            }
            return this;
        }
    }
}
