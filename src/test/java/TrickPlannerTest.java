/*
 * Tests TrickPlanner's rules directly, without the emulator. Each case builds a fresh TrickPlanner
 * and sets hands and played cards as 54-bit masks, card n being bit n. It then calls canBeat,
 * playCard, dealCards, adjustScores or pickLeader and checks the fields they set. cards() maps
 * rank r to bits 4r to 4r + 3, so rank 13 is bits 52 and 53, the two jokers; the tests treat 53 as
 * the higher.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of dealing, beating a play, scoring and choosing the leader.
 */
public class TrickPlannerTest {

    /**
     * Bits 0 to 53 set, one per card.
     */
    private static final long ALL_CARDS = (1L << 54) - 1;

    @BeforeClass
    public static void seedRandom() {
        // Builds one CardGame with no canvas before any test runs and drops the object.
        new CardGame(null);
    }

    /**
     * Cards by rank, 0 the lowest and 13 the jokers; a repeated rank takes the next suit.
     */
    private static long cards(int... ranks) {
        // Example: cards(4, 4) takes bit 16 for the first 4; the second finds 16 set and takes 17.
        // A fifth copy of a rank would spill into the next rank's first bit.
        long bits = 0;
        for (int rank : ranks) {
            int card = rank * 4;
            while ((bits >> card & 1L) != 0) {
                card++;
            }
            bits |= 1L << card;
        }
        return bits;
    }

    /**
     * The target goes in seat 2's played slot and the play in seat 0's, with seat 1 empty; a
     * target of 0 asks whether the play can lead.
     */
    private static boolean beats(long target, long play) {
        TrickPlanner p = new TrickPlanner();
        p.playedBits[2] = target;
        p.playedBits[0] = play;
        return p.canBeat();
    }

    @Test
    public void dealGivesSeventeenToEachSeatAndLeavesThree() {
        // Collects the cards dealt to hands over all 100 deals, to show that none is always left
        // in the bottom.
        long dealt = 0;
        for (int i = 0; i < 100; i++) {
            TrickPlanner p = new TrickPlanner();
            p.dealCards();
            for (int seat = 0; seat < 3; seat++) {
                assertEquals(17, Long.bitCount(p.handBits[seat]));
                dealt |= p.handBits[seat];
            }
            assertEquals(3, Long.bitCount(p.deck));
            // With 17 + 17 + 17 + 3 = 54 bits in all and a union of 54 bits, the hands and the
            // bottom cannot share a card.
            assertEquals(ALL_CARDS, p.handBits[0] | p.handBits[1] | p.handBits[2] | p.deck);
        }
        assertEquals("every card reaches a hand", ALL_CARDS, dealt);
    }

    @Test
    public void sameKindOfHigherRankAndLengthBeats() {
        // Each pair is a play and a higher play of the same shape and length: singles, the two
        // jokers, pairs, triples, triples with a single or a pair, a five-card run, three pairs in
        // a row, two triples in a row alone or with two singles or two pairs, and four of a kind
        // with two singles or two pairs.
        long[][] higher = {
            { cards(5), cards(6) },
            { 1L << 52, 1L << 53 },
            { cards(4, 4), cards(5, 5) },
            { cards(4, 4, 4), cards(7, 7, 7) },
            { cards(4, 4, 4, 9), cards(5, 5, 5, 2) },
            { cards(4, 4, 4, 9, 9), cards(6, 6, 6, 2, 2) },
            { cards(0, 1, 2, 3, 4), cards(1, 2, 3, 4, 5) },
            { cards(0, 0, 1, 1, 2, 2), cards(3, 3, 4, 4, 5, 5) },
            { cards(0, 0, 0, 1, 1, 1), cards(2, 2, 2, 3, 3, 3) },
            { cards(0, 0, 0, 1, 1, 1, 5, 7), cards(2, 2, 2, 3, 3, 3, 8, 9) },
            { cards(0, 0, 0, 1, 1, 1, 5, 5, 7, 7), cards(2, 2, 2, 3, 3, 3, 8, 8, 9, 9) },
            { cards(0, 0, 0, 0, 5, 6), cards(1, 1, 1, 1, 2, 3) },
            { cards(0, 0, 0, 0, 5, 5, 6, 6), cards(1, 1, 1, 1, 2, 2, 3, 3) },
        };
        // Each pair is checked three ways: the higher beats, an equal rank does not, and the lower
        // does not.
        for (long[] pair : higher) {
            assertEquals(Long.toHexString(pair[0]), true, beats(pair[0], pair[1]));
            assertEquals("equal rank " + Long.toHexString(pair[0]), false, beats(pair[0], pair[0]));
            assertEquals("lower rank " + Long.toHexString(pair[0]), false, beats(pair[1], pair[0]));
        }
    }

    @Test
    public void otherKindsAndLengthsDoNotBeat() {
        // A higher rank does not help across shapes or lengths: pair against triple, a triple with
        // a single against one with a pair, a run of five against six, a single against two cards.
        assertEquals(false, beats(cards(4, 4), cards(7, 7, 7)));
        assertEquals(false, beats(cards(4, 4, 4, 9), cards(6, 6, 6, 2, 2)));
        assertEquals(false, beats(cards(0, 1, 2, 3, 4), cards(1, 2, 3, 4, 5, 6)));
        assertEquals(false, beats(cards(4), cards(8, 9)));
    }

    @Test
    public void bombsAndTheJokerPairBeatAcrossKindsAndDoubleTheMultiplier() {
        // Four 3s is the bomb; cards(13, 13) is bits 52 and 53, the joker pair.
        long bomb = cards(3, 3, 3, 3);
        long jokers = cards(13, 13);
        assertEquals(true, beats(cards(12, 12), bomb));
        assertEquals(true, beats(cards(2, 2, 2, 2), bomb));
        assertEquals(false, beats(cards(5, 5, 5, 5), bomb));
        assertEquals(true, beats(bomb, jokers));
        assertEquals(false, beats(jokers, bomb));
        // The big joker alone is a single and does not beat the pair.
        assertEquals(false, beats(jokers, 1L << 53));

        // One planner through all the steps: the multiplier only grows, 1, 2, 4, 8, as bomb and
        // joker plays land.
        TrickPlanner p = new TrickPlanner();
        p.playedBits[1] = cards(9);
        p.playedBits[0] = cards(10);
        p.canBeat();
        assertEquals(1, p.multiplier);
        p.playedBits[0] = bomb;
        p.canBeat();
        assertEquals(2, p.multiplier);
        p.playedBits[1] = bomb;
        p.playedBits[0] = jokers;
        p.canBeat();
        assertEquals(4, p.multiplier);
        p.playedBits[1] = 0;
        p.playedBits[0] = bomb;
        p.canBeat();
        assertEquals("a bomb led doubles too", 8, p.multiplier);
    }

    @Test
    public void aLeadMustBeAKnownKind() {
        // With nothing to beat, a seven-card run can lead, but two unrelated singles and two pairs
        // in a row cannot.
        assertEquals(true, beats(0, cards(0, 1, 2, 3, 4, 5, 6)));
        assertEquals(false, beats(0, cards(0, 5)));
        assertEquals(false, beats(0, cards(0, 0, 1, 1)));
    }

    @Test
    public void computerSeatsFollowWithTheLowestBeaterOrPass() {
        // Seat 0 leads a single 5; seat 1 answers with 6, its lowest card above 5, and drops from
        // 17 to 16 cards.
        TrickPlanner p = new TrickPlanner();
        p.leader = 0;
        p.handBits[1] = cards(2, 6, 9);
        p.handBits[2] = cards(1, 2);
        p.playedBits[0] = cards(5);
        p.playCard((byte) 1);
        assertEquals(cards(6), p.playedBits[1]);
        assertEquals(cards(2, 9), p.handBits[1]);
        assertEquals(16, p.remaining[1]);
        // Holding only 1 and 2, seat 2 beats neither card and passes, keeping 17.
        p.playCard((byte) 2);
        assertEquals(0L, p.playedBits[2]);
        assertEquals(17, p.remaining[2]);

        // The leader's slot is cleared as a pass; seat 2's 10 and 11 would beat seat 1's 6 but are
        // not played.
        p.playedBits[0] = 0;
        p.handBits[2] = cards(10, 11);
        p.playCard((byte) 2);
        assertEquals("no seat beats its partner once the leader passed", 0L, p.playedBits[2]);

        assertEquals("the big joker answers the small one", 1L << 53, follow(1L << 52, 1L << 53));
        // Pairs taken from the two highest suits of their ranks.
        long highPairs = 3L << 34 | 5L << 37;
        // Triple 2s and triple 3s with pairs of 8s and 9s (bits 34 and 35, 37 and 39) answer the
        // lower plane with exactly the whole hand.
        long plane = cards(2, 2, 2, 3, 3, 3) | highPairs;
        assertEquals(plane, follow(cards(0, 0, 0, 1, 1, 1, 5, 5, 7, 7), plane));
        // Four 1s with the same two pairs beats four 0s with pairs of 5s and 6s.
        long fourWithPairs = cards(1, 1, 1, 1) | highPairs;
        assertEquals(fourWithPairs, follow(cards(0, 0, 0, 0, 5, 5, 6, 6), fourWithPairs));
    }

    /**
     * Seat 1's answer, holding only hand, to seat 0's play as the leader.
     */
    private static long follow(long target, long hand) {
        // Returns seat 1's played cards after its turn; 0 means it passed.
        TrickPlanner p = new TrickPlanner();
        p.leader = 0;
        p.handBits[1] = hand;
        p.playedBits[0] = target;
        p.playCard((byte) 1);
        return p.playedBits[1];
    }

    @Test
    public void leaderWinsOrLosesTwiceTheStake() {
        // Stake is bid times multiplier, 3 × 2 = 6; when the leader's side wins it takes 12, and
        // each other seat loses 6 from 100.
        TrickPlanner p = new TrickPlanner();
        p.leader = 1;
        p.bids[1] = 3;
        p.multiplier = 2;
        p.adjustScores((byte) 1);
        assertArrayEquals(new int[] { -6, 12, -6 }, p.deltas);
        assertArrayEquals(new int[] { 94, 112, 94 }, p.scores);
        // A win by seat 2, not the leader, reverses each change, which brings every score back to
        // 100.
        p.adjustScores((byte) 2);
        assertArrayEquals(new int[] { 6, -12, 6 }, p.deltas);
        assertArrayEquals(new int[] { 100, 100, 100 }, p.scores);
    }

    @Test
    public void highestBidLeadsAndTiesGoToTheFirstSeatFromTurn() {
        TrickPlanner p = new TrickPlanner();
        p.pickLeader();
        // With no bids at all, no seat leads.
        assertEquals(-1, p.leader);
        p.bids[0] = 2;
        p.bids[1] = 3;
        p.bids[2] = 3;
        p.turn = 0;
        // Seats 1 and 2 tie at 3; counting from turn 0, seat 1 comes first.
        p.pickLeader();
        assertEquals(1, p.leader);
        p.turn = 2;
        // Counting from turn 2, seat 2 comes first, so it takes the tie.
        p.pickLeader();
        assertEquals(2, p.leader);
    }
}
