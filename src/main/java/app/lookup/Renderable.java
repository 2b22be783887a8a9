package app.lookup;

/**
 * Sound tables shared by the game classes. Each row is {resource id or -1 for none, 1 for MIDI
 * or anything else for WAV}.
 */
public interface Renderable {

    /**
     * Sound effects. Rows 1 to 6 are the ones Game plays: menu move, menu confirm, peck hit,
     * damage, stage clear and game over. The other rows are played by the actors and bosses.
     */
    public static final int sfxTable[][] =
    {
        {20, 0},    // 0: boss hit
        {21, 0},    // 1: menu move
        {22, 0},    // 2: menu confirm
        {20, 0},    // 3: peck hit
        {23, 0},    // 4: damage
        {26, 1},    // 5: stage clear
        {25, 0},    // 6: game over
        {-1, 0},
        {-1, 0},
        {24, 0},    // 9: cannon actor appears
        {24, 0},    // 10: shooter appears
        {21, 0},    // 11: bird appears
        {22, 0},    // 12: bird appears, last level
        {-1, 0},
        {24, 0},    // 14: fox callout
        {-1, 0},
        {-1, 0},
        {-1, 0},
        {24, 0},    // 18: walrus shot
        {-1, 0},
        {-1, 0},
        {-1, 0},
        {-1, 0},
        {20, 0},    // 23: hen hit
        {20, 0},    // 24: bee hit
        {22, 0},    // 25: peck
    };

    /**
     * Music tracks. Row 0 is no track.
     */
    public static final int midiTable[][] =
    {
        {-1, 1},
        {26, 1},    // 1: menu
        {27, 1},    // 2: play
        {28, 1},    // 3: boss fight
    };
}
