/**
 * Card state for a three-player game. Hands are 54-bit masks: four bits per rank
 * for 13 ranks, then the two jokers at bits 52 and 53.
 */
public final class TrickPlanner {
    /**
     * Per-seat hand masks in the 54-bit layout, with card bit rank * 4 + suit for ranks 0-12 and
     * the jokers at bits 52 and 53. Cards leave a hand by subtraction. That equals clearing the
     * bits because every played mask is built from bits of the same hand.
     */
    public long[] handBits = new long[3];
    /**
     * Each seat's latest play as a card mask; 0 means that seat has no play standing. playCard
     * reads the two other seats' entries to decide whether the seat leads or follows.
     */
    public long[] playedBits = new long[3];
    /**
     * Cards not yet dealt. After dealCards it holds the three cards left over, which
     * giveBottomCards adds to the leader's hand.
     */
    public long deck;
    /**
     * Seat 0's hand as packed card bytes, highest card first after packHand, with 0 in unused
     * slots. It is sized for the 20 cards a leader holds.
     */
    public byte[] handCards = new byte[20];
    /**
     * Copy of handCards taken by saveAndShuffle just before it clears them.
     */
    public byte[] savedHand = new byte[20];
    /**
     * A permutation of the slot indices 0-19, built by saveAndShuffle.
     */
    public byte[] dealOrder = new byte[20];
    /**
     * Each seat's bid. pickLeader picks the highest one, and adjustScores uses the leader's bid as
     * the base stake.
     */
    public byte[] bids = new byte[3];
    /**
     * Each seat's score change from the latest adjustScores call.
     */
    public int[] deltas = new int[3];
    /**
     * Seat that won the bidding, or -1 before one is chosen. playCard, the single-card rules and
     * giveBottomCards index arrays with it, so it must be set before they run.
     */
    public byte leader;

    /**
     * Running totals that the constructor starts at 100 per seat; within this class only
     * adjustScores changes them afterwards.
     */
    public int[] scores;

    /**
     * Number of cards in each seat's latest play; a pass found by a search sets it to 0.
     */
    public byte[] counts = new byte[3];
    /**
     * Cards left in each seat's hand. playCard subtracts each play from it, and the single-card
     * rules compare these counts between seats.
     */
    public byte[] remaining = new byte[3];

    /**
     * Seat where the pickLeader scan starts; resetRound moves it on by one seat each round.
     */
    public byte turn;
    /**
     * Stake multiplier, reset to 1 each round and doubled whenever a bomb or the joker pair is
     * found by a search or accepted by canBeat.
     */
    public byte multiplier;

    /**
     * Starts every seat at 100 points with 17 cards and sets turn to 2, so the first resetRound
     * wraps it to 0.
     */
    public TrickPlanner() {
        scores = new int[3];
        scores[0] = 100;
        scores[1] = 100;
        scores[2] = 100;

        counts[0] = 0;
        counts[1] = 0;
        counts[2] = 0;

        turn = 2;
        multiplier = 1;

        for (byte index = 0; index < 3; index++) {
            remaining[index] = 17;
        }

        // -1 marks that no seat has won the bid yet; adjustScores does nothing in that state.
        leader = -1;
        clearHandBits();
        clearPlayedBits();
        clearHandCards();
        clearSavedAndIndices();
        clearBidsAndDeltas();
    }

    /**
     * Clears the round and moves turn to the next seat (2 wraps to 0), so the next leader search
     * starts one seat later. remaining stays 0 until giveBottomCards sets the real counts.
     */
    public final void resetRound() {
        clearHandBits();
        clearPlayedBits();
        clearHandCards();
        clearSavedAndIndices();
        clearBidsAndDeltas();
        leader = -1;
        counts[0] = 0;
        counts[2] = 0;
        counts[1] = 0;
        remaining[0] = 0;
        remaining[2] = 0;
        remaining[1] = 0;
        turn += 1;
        turn = (byte)(turn % 3);
        multiplier = 1;
    }

    private void clearHandBits() {
        for (byte index = 0; index < 3; index++) {
            handBits[index] = 0L;
        }
    }

    private void clearBidsAndDeltas() {
        for (byte index = 0; index < 3; index++) {
            bids[index] = 0;
            deltas[index] = 0;
        }
    }

    private void clearPlayedBits() {
        for (byte index = 0; index < 3; index++) {
            playedBits[index] = 0L;
        }
    }

    /**
     * Deals 17 cards to each of the three seats from the full deck and leaves three cards in deck.
     * Each random word offers the cards whose bits are set in it, and cards still in the deck go
     * to seats 0, 1 and 2 in turn. The seat a card lands with therefore depends on the random
     * bits. handBits must already be cleared, because cards are ORed into it.
     */
    public final void dealCards() {
        int player = 0;
        int dealt = 0;

        // all 54 cards
        deck = 18014398509481983L;

        // Fresh random words are drawn until 17 full rounds are dealt; a word with few usable bits
        // only costs another draw.
        while (dealt < 17) {
            long seed = nextRandomBits();

            for (int card = 0; card < 54; card++) {
                if (((seed >> card) & 1L) > 0L && ((deck >> card) & 1L) > 0L) {
                    // Taking the card out of deck first stops it from being dealt again when a
                    // later word has the same bit set.
                    deck &= ~(1L << card);
                    handBits[player] |= 1L << card;
                    player += 1;

                    if (player == 3) {
                        player = 0;
                        dealt += 1;
                        // The break leaves only the card loop. The while test then ends the deal
                        // with 51 cards given out and 3 left in deck.
                        if (dealt > 16) {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Packed card byte: low bits hold the suit (or joker code), bits 3-6 the rank, bit 7 marks a selected card.
    public final void packHand() {
        // Rebuilds handCards from seat 0's mask. The scan runs from the top bit down, so the bytes
        // come out highest card first and fill slots from 0 with no gaps.
        clearHandCards();

        int slot = 0;
        for (int card = 54; card >= 0; card--) {
            if (((handBits[0] >> card) & 1L) > 0L) {
                // Jokers get rank codes 14 and 15 and suit codes 4 and 5: 0x74 is 116, giving 116
                // >> 3 = 14 and 116 & 7 = 4. unpackHand and suitOf read these codes back.
                if (card == 52) {
                    handCards[slot] |= 0x74;
                    slot += 1;
                } else if (card == 53) {
                    handCards[slot] |= 0x7d;
                    slot += 1;
                } else {
                    // A normal card keeps its suit (card & 3) in bits 0-1 and stores rank card / 4
                    // + 1, from 1 to 13, in bits 3-6. For example, bit 17 becomes suit 1, rank 5,
                    // byte 0x29.
                    handCards[slot] |= card & 3;
                    handCards[slot] |= ((card / 4) + 1) << 3;
                    slot += 1;
                }
            }
        }
    }

    /**
     * Turns the flagged bytes of handCards back into a card mask in playedBits[0], undoing the
     * packHand encoding; canBeat then judges that mask. Unflagged bytes are ignored.
     */
    public final void unpackHand() {
        playedBits[0] = 0L;

        for (int index = 0; index < 20; index++) {
            // A byte with bit 7 set is negative as a signed byte, so this test picks exactly the
            // flagged cards.
            if (handCards[index] < 0) {
                if ((handCards[index] & 7) == 4) {
                    // 0x10000000000000L is 1L << 52 and 0x20000000000000L is 1L << 53, the two
                    // joker bits.
                    playedBits[0] |= 0x10000000000000L;
                } else if ((handCards[index] & 7) == 5) {
                    playedBits[0] |= 0x20000000000000L;
                } else {
                    // Undoes packHand as (rank - 1) * 4 + suit; byte 0x29 gives (5 - 1) * 4 + 1 =
                    // bit 17.
                    playedBits[0] |= 1L << (((((handCards[index] >> 3) & 15) - 1) * 4) + (handCards[index] & 3));
                }
            }
        }
    }

    /**
     * Plays one turn for a seat. If neither other seat has a play standing, the seat opens a fresh
     * trick through playLead. Otherwise it answers the latest play with a play of the same kind
     * through applyPattern, unless the rule for non-leader seats below holds it back. Afterwards
     * remaining drops by the number of cards in the seat's play.
     */
    public final void playCard(byte seatIndex) {
        long followPlay;
        int pattern;

        // (seatIndex + 2) % 3 is the seat that played just before and (seatIndex + 1) % 3 the one
        // before that. When both are empty, all plays are cleared and the seat leads.
        if (playedBits[(seatIndex + 2) % 3] == 0L && playedBits[(seatIndex + 1) % 3] == 0L) {
            clearPlayedBits();
            playLead(seatIndex);
        } else {
            // The play to beat is the previous seat's, or the one before it if the previous seat
            // passed.
            followPlay = playedBits[(seatIndex + 2) % 3];
            if (followPlay == 0L) {
                followPlay = playedBits[(seatIndex + 1) % 3];
            }

            // For the two seats other than the leader: when the leader's own play is empty and the
            // other non-leader seat has a play standing, this seat sets its play to 0 and returns
            // without trying to beat it. Seat 0 and the leader are never held back here.
            switch (seatIndex) {
                case 1:
                    switch (leader) {
                        case 0:
                            if (playedBits[leader] == 0L && playedBits[2] != 0L) {
                                playedBits[seatIndex] = 0L;
                                return;
                            }
                            break;
                        case 1:
                            break;
                        case 2:
                            if (playedBits[leader] == 0L && playedBits[0] != 0L) {
                                playedBits[seatIndex] = 0L;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (leader) {
                        case 0:
                            if (playedBits[leader] == 0L && playedBits[1] != 0L) {
                                playedBits[seatIndex] = 0L;
                                return;
                            }
                            break;
                        case 1:
                            if (playedBits[leader] == 0L && playedBits[0] != 0L) {
                                playedBits[seatIndex] = 0L;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // classifyPattern gives the kind, rank and length of the play to beat. A -1 result has
            // kind nibble 15, which applyPattern matches to no case, so the seat ends with an
            // empty play.
            pattern = classifyPattern(followPlay);
            applyPattern(seatIndex, pattern);
        }

        // Counts the cards of this seat's play; an empty play leaves remaining unchanged.
        for (byte cardIndex = 0; cardIndex < 54; cardIndex++) {
            if (((playedBits[seatIndex] >> cardIndex) & 1L) > 0L) {
                remaining[seatIndex] -= 1;
            }
        }
    }

    /**
     * Searches only the kind of the given pattern, at the same length, for a play that beats it. A
     * found play goes into playedBits and counts and is taken out of the hand; when nothing fits,
     * the seat passes with playedBits 0.
     */
    private void applyPattern(byte seatIndex, int pattern) {
        long selected = 0L;

        // Rank arguments below are the encoded rank plus 2. lowestRank and highestRank start at
        // bit (rank - 2) * 4, the first card of the next rank up; e.g. a single of encoded rank 4
        // (bits 12-15) is answered only from bit 16 upward, and lowestRank answers the small joker
        // from bit 53.
        switch (pattern & 15) {
            // Singles: a seat with 2 or fewer cards plays its highest card that beats the target.
            case 1:
                if (remaining[seatIndex] <= 2) {
                    selected = highestRank(seatIndex, ((pattern >> 4) & 15) + 2);
                    if (selected != -1L) {
                        break;
                    }
                } else if (leader != seatIndex) {
                    int nextPlayer = 0;
                    for (int delta = 1; delta < 3; delta++) {
                        if ((seatIndex + delta) % 3 != leader) {
                            nextPlayer = (seatIndex + delta) % 3;
                            break;
                        }
                    }

                    // When the leader has at most 4 cards and fewer than that other seat, this
                    // seat plays high. It plays its second-highest beating card, or its highest
                    // when the leader holds a single card.
                    if (remaining[leader] <= 4 && remaining[leader] < remaining[nextPlayer]) {
                        if (remaining[leader] > 1) {
                            selected = secondHighestRank(seatIndex, ((pattern >> 4) & 15) + 2);
                        } else {
                            selected = highestRank(seatIndex, ((pattern >> 4) & 15) + 2);
                        }

                        if (selected != -1L) {
                            break;
                        }
                    }
                } else {
                    // Leader seat: (seatIndex + 1) % 3 and (seatIndex - 1 + 3) % 3 are the two
                    // opponents, and the + 3 keeps the sum non-negative for seat 0. If either
                    // opponent has 3 or fewer cards, or the leader has 4 or fewer, the leader
                    // plays high. It plays the highest card when an opponent is down to one card,
                    // otherwise the second highest.
                    boolean forceControl = false;
                    if (remaining[(seatIndex + 1 + 3) % 3] <= 3
                            || remaining[(seatIndex - 1 + 3) % 3] <= 3) {
                        forceControl = true;
                    }

                    if (remaining[seatIndex] <= 4 || forceControl) {
                        if (remaining[(seatIndex + 1 + 3) % 3] == 1
                                || remaining[(seatIndex - 1 + 3) % 3] == 1) {
                            selected = highestRank(seatIndex, ((pattern >> 4) & 15) + 2);
                        } else {
                            selected = secondHighestRank(seatIndex, ((pattern >> 4) & 15) + 2);
                        }

                        if (selected != -1L) {
                            break;
                        }
                    }
                }

                // Every single-card branch that found nothing, and every seat under no pressure,
                // reaches this line and plays the lowest card that beats the target.
                selected = lowestRank(seatIndex, ((pattern >> 4) & 15) + 2);
                break;
            // The other kinds pass the rank, and for runs the length nibble, to the matching
            // search; each returns -1 when nothing in the hand beats the pattern.
            case 2:
                selected = findPairs(seatIndex, ((pattern >> 4) & 15) + 2);
                break;
            case 3:
                selected = findTriples(seatIndex, ((pattern >> 4) & 15) + 2);
                break;
            case 4:
                selected = findTripleWithKicker(seatIndex, ((pattern >> 4) & 15) + 2);
                break;
            case 5:
                selected = findTriplePair(seatIndex, ((pattern >> 4) & 15) + 2);
                break;
            case 6:
                selected = findStraight(seatIndex, ((pattern >> 4) & 15) + 2, (pattern >> 8) & 15);
                break;
            case 7:
                selected = findPairStraight(seatIndex, ((pattern >> 4) & 15) + 2, (pattern >> 8) & 15);
                break;
            case 8:
                selected = findTripleStraight(seatIndex, ((pattern >> 4) & 15) + 2, (pattern >> 8) & 15);
                break;
            case 9:
                selected = findTripleStraightWithKicker(seatIndex, ((pattern >> 4) & 15) + 2, (pattern >> 8) & 15);
                break;
            case 10:
                selected = findPlaneWithPairs(seatIndex, ((pattern >> 4) & 15) + 2, (pattern >> 8) & 15);
                break;
            case 11:
                selected = findFourWithTwo(seatIndex, ((pattern >> 4) & 15) + 2);
                break;
            case 12:
                selected = findFourWithPairs(seatIndex, ((pattern >> 4) & 15) + 2);
                break;
            case 13:
                selected = findBombs(seatIndex, ((pattern >> 4) & 15) + 2);
                break;
            case 14:
                selected = findJokerBomb(seatIndex);
                break;
            default:
                break;
        }

        // A -1 from any search is a pass: count and play are zeroed and the hand stays as it is.
        if (selected == -1L) {
            counts[seatIndex] = 0;
            playedBits[seatIndex] = 0L;
            return;
        }

        // The play size comes from a bit count; a triple with one kicker gives 4.
        byte size = 0;
        for (byte cardIndex = 0; cardIndex < 54; cardIndex++) {
            if (((selected >> cardIndex) & 1L) > 0L) {
                size += 1;
            }
        }

        counts[seatIndex] = size;
        playedBits[seatIndex] = selected;
        // Subtraction removes exactly the played cards, because every search builds its mask from
        // bits of this hand.
        handBits[seatIndex] -= selected;
    }

    /**
     * Chooses an opening play. patternOrder is walked from its last entry down, so kinds 11, 10, 9
     * and so on down to 1 are tried in that order, and the first kind the hand can form is played.
     * Kinds 12 to 14 are not in the list, so a lead never opens with them. The chosen cards leave
     * the hand and become the seat's play and count.
     */
    private void playLead(byte seatIndex) {
        long action;
        byte[] patternOrder;
        int index;

        action = -1;
        patternOrder = new byte[11];
        patternOrder[0] = 1;
        patternOrder[1] = 2;
        patternOrder[2] = 3;
        patternOrder[3] = 4;
        patternOrder[4] = 5;
        patternOrder[5] = 6;
        patternOrder[6] = 7;
        patternOrder[7] = 8;
        patternOrder[8] = 9;
        patternOrder[9] = 10;
        patternOrder[10] = 11;

        for (index = 10; index >= 0; index--) {
            // Before the plain lowest single, the single-card pressure rules of applyPattern run
            // with rank 1. Its bound (1 - 2) * 4 is below 0, so every card in the hand qualifies.
            // Here the leader's threshold for a non-leader seat is 3 cards, one fewer than in
            // applyPattern.
            if (index == 0) {
                if (remaining[seatIndex] <= 2) {
                    action = highestRank(seatIndex, 1);
                    if (action != -1L) {
                        break;
                    }
                } else if (leader != seatIndex) {
                    int nextPlayer = 0;
                    for (int delta = 1; delta < 3; delta++) {
                        if ((seatIndex + delta) % 3 != leader) {
                            nextPlayer = (seatIndex + delta) % 3;
                            break;
                        }
                    }

                    if (remaining[leader] <= 3 && remaining[leader] < remaining[nextPlayer]) {
                        if (remaining[leader] > 1) {
                            action = secondHighestRank(seatIndex, 1);
                        } else {
                            action = highestRank(seatIndex, 1);
                        }

                        if (action != -1L) {
                            break;
                        }
                    }
                } else if (remaining[(seatIndex + 1 + 3) % 3] <= 3
                        || remaining[(seatIndex - 1 + 3) % 3] <= 3
                        || remaining[seatIndex] <= 4) {
                    if (remaining[(seatIndex + 1 + 3) % 3] == 1
                            || remaining[(seatIndex - 1 + 3) % 3] == 1) {
                        action = highestRank(seatIndex, 1);
                    } else {
                        action = secondHighestRank(seatIndex, 1);
                    }

                    if (action != -1L) {
                        break;
                    }
                }
            }

            // pickPattern passes rank 2, which sets no lower bound, so any combination of the kind
            // will do.
            action = pickPattern(seatIndex, patternOrder[index]);
            if (action != -1L) {
                break;
            }
        }

        // The chosen mask is part of this hand, so subtracting it clears exactly those cards.
        handBits[seatIndex] -= action;
        playedBits[seatIndex] = action;

        index = 0;
        for (byte cardIndex = 0; cardIndex < 54; cardIndex++) {
            if (((action >> cardIndex) & 1L) > 0L) {
                index += 1;
            }
        }

        counts[seatIndex] = (byte)index;
    }

    /**
     * Finds a play of one kind with no rank floor. For run kinds it tries the longest length first
     * and returns the first one that exists. For example, a hand holding a 7-card run leads all
     * seven cards rather than five. Kinds with no case here return 0, an empty play.
     */
    private long pickPattern(byte seatIndex, int pattern) {
        long action = 0;
        switch (pattern) {
            case 1:
                action = lowestRank(seatIndex, 2);
                break;
            case 2:
                action = findPairs(seatIndex, 2);
                break;
            case 3:
                action = findTriples(seatIndex, 2);
                break;
            case 4:
                action = findTripleWithKicker(seatIndex, 2);
                break;
            case 5:
                action = findTriplePair(seatIndex, 2);
                break;
            case 6:
            {
                // Length 13 never matches, because nextBitMask tries 13 - ranks start positions
                // and that is zero here; the longest straight it can find is 12.
                for (int index = 13; index >= 5; index--) {
                    if ((action = findStraight(seatIndex, 2, index)) != -1) {
                        return action;
                    }
                }
                return -1;
            }
            case 7:
            {
                for (int index = 8; index >= 3; index--) {
                    if ((action = findPairStraight(seatIndex, 2, index)) != -1) {
                        return action;
                    }
                }
                return -1;
            }
            case 8:
            {
                for (int index = 5; index >= 2; index--) {
                    if ((action = findTripleStraight(seatIndex, 2, index)) != -1) {
                        return action;
                    }
                }
                return -1;
            }
            case 9:
            {
                for (int index = 4; index >= 2; index--) {
                    if ((action = findTripleStraightWithKicker(seatIndex, 2, index)) != -1) {
                        return action;
                    }
                }
                return -1;
            }
            case 10:
            {
                for (int index = 3; index >= 2; index--) {
                    if ((action = findPlaneWithPairs(seatIndex, 2, index)) != -1) {
                        return action;
                    }
                }
                return -1;
            }
            case 11:
                action = findFourWithTwo(seatIndex, 2);
                break;
            case 12:
                action = findFourWithPairs(seatIndex, 2);
                break;
            case 13:
                action = findBombs(seatIndex, 2);
                break;
            case 14:
                action = findJokerBomb(seatIndex);
                break;
            default:
                break;
        }
        return action;
    }

    /**
     * Lowest card at or above bit (rank - 2) * 4, jokers included, as a one-bit mask; -1 if none.
     * The small joker (rank 16) is a single bit, so above it the scan starts at bit 53.
     */
    private long lowestRank(byte seatIndex, int rank) {
        // For a target small joker, the rank argument 16 would give bound (16 - 2) * 4 = 56,
        // beyond the mask, so the scan starts at 53 and only the big joker answers it. For the big
        // joker the argument is 17, the bound is 60, and the loop never runs.
        for (int card = rank == 16 ? 53 : (rank - 2) * 4; card < 54; card++) {
            if (((handBits[seatIndex] >> card) & 1L) > 0L) {
                return 1L << card;
            }
        }
        return -1;
    }

    /**
     * Returns the highest card at or above bit (rank - 2) * 4 as a one-bit mask, or -1. It has no
     * joker case: for rank 16 the bound is 56, so it returns -1 and applyPattern falls back to
     * lowestRank.
     */
    private long highestRank(byte seatIndex, int rank) {
        for (int card = 53; card >= (rank - 2) * 4; card--) {
            if (((handBits[seatIndex] >> card) & 1L) > 0L) {
                return 1L << card;
            }
        }
        return -1;
    }

    /**
     * Walks down from bit 53 and returns the second card it meets. With only one card above the
     * bound it returns that card as the fallback, and with none it returns -1. For example, cards
     * at bits 50 and 44 with bound 40 give bit 44.
     */
    private long secondHighestRank(byte seatIndex, int rank) {
        byte found = 0;
        long fallback = -1;
        for (int card = 53; card >= (rank - 2) * 4; card--) {
            if (((handBits[seatIndex] >> card) & 1L) > 0L) {
                found += 1;
                if (found > 1) {
                    return 1L << card;
                }

                fallback = 1L << card;
            }
        }
        return fallback;
    }

    /**
     * Returns two cards of the lowest rank whose pair beats the target, or -1. It works on the
     * normalized mask so that nextBitMask can test the low two bits of a nibble, then maps the
     * chosen rank back to its first two real cards in handBits.
     */
    private long findPairs(byte seatIndex, int rank) {
        byte found;
        long pair;
        long mask;
        long current;

        mask = normalizeRanks(handBits[seatIndex]);
        pair = 0;

        if (rank > 2) {
            // The threshold is the normalized pair at the target's own nibble, and a candidate
            // must compare greater, which for these masks means a higher nibble. For example,
            // target rank 5 (argument 7) gives 3L << 16; a pair in nibble 4 is equal and skipped,
            // while one in nibble 5 (3L << 20) is taken.
            pair = 3L << ((rank - 3) * 4);
        }

        // nextBitMask also tests nibble 13, so the two jokers count as a pair here.
        current = nextBitMask(2, 1, mask);
        while (current > -1) {
            if (current > pair) {
                for (int card = 0; card < 54; card += 4) {
                    if (((current >> card) & 1L) > 0L) {
                        found = 0;
                        long result = 0;
                        for (int offset = card; offset < card + 4; offset++) {
                            if (((handBits[seatIndex] >> offset) & 1L) > 0L) {
                                found += 1;
                                result |= 1L << offset;
                                if (found == 2) {
                                    // Card 52 starts the joker nibble, so playing both jokers as a
                                    // pair doubles multiplier, just as the joker bomb does.
                                    if (card == 52) {
                                        multiplier *= 2;
                                    }
                                    return result;
                                }
                            }
                        }
                        break;
                    }
                }
            }

            // A rejected rank loses two cards and is renormalized. For example, four cards 1111
            // become 1100 and then 0011, so the same rank is tested once more before it is gone.
            // The loop ends when no rank keeps two cards.
            mask = normalizeRanks(mask - current);
            current = nextBitMask(2, 1, mask);
        }

        return -1;
    }

    /**
     * Follows the findPairs scheme with three cards per rank and threshold 7L at the target's
     * nibble. The scan stops below bit 52, since the two jokers cannot form a triple.
     */
    private long findTriples(byte seatIndex, int rank) {
        byte found;
        long current;
        long mask;
        long minimum;

        minimum = 0;
        mask = normalizeRanks(handBits[seatIndex]);

        if (rank > 2) {
            minimum = 7L << ((rank - 3) * 4);
        }

        current = nextBitMask(3, 1, mask);
        while (current > -1) {
            if (current > minimum) {
                for (int card = 0; card < 52; card += 4) {
                    if (((current >> card) & 1L) > 0L) {
                        found = 0;
                        long result = 0;

                        for (int offset = card; offset < card + 4; offset++) {
                            if (((handBits[seatIndex] >> offset) & 1L) > 0L) {
                                found += 1;
                                result |= 1L << offset;
                                if (found == 3) {
                                    return result;
                                }
                            }
                        }
                        break;
                    }
                }
            }

            mask = normalizeRanks(mask - current);
            current = nextBitMask(3, 1, mask);
        }

        return -1;
    }

    /**
     * Takes the lowest beating triple and adds the lowest other card in the hand as its kicker.
     * That card may be the fourth card of the triple's rank or a joker. It returns -1 when there
     * is no triple or no other card.
     */
    private long findTripleWithKicker(byte seatIndex, int rank) {
        long base = findTriples(seatIndex, rank);
        if (base == -1) {
            return -1;
        }

        long extra = handBits[seatIndex] - base;
        for (int card = 0; card < 54; card++) {
            if (((extra >> card) & 1L) > 0L) {
                return base | (1L << card);
            }
        }

        return -1;
    }

    /**
     * Adds a pair to the beating triple: the lowest rank of the rest with two cards, at any rank
     * and possibly the two jokers, using its first two cards in extra. It returns -1 if there is
     * no triple or no pair left.
     */
    private long findTriplePair(byte seatIndex, int rank) {
        long pair;
        long extra;
        long base = findTriples(seatIndex, rank);
        if (base == -1) {
            return -1;
        }

        extra = handBits[seatIndex] - base;
        pair = nextBitMask(2, 1, normalizeRanks(extra));
        if (base != -1) {
            for (int card = 0; card < 54; card += 4) {
                if (((pair >> card) & 1L) > 0L) {
                    byte found = 0;
                    for (int offset = card; offset < card + 4; offset++) {
                        if (((extra >> offset) & 1L) > 0L) {
                            found += 1;
                            base |= 1L << offset;
                            if (found == 2) {
                                return base;
                            }
                        }
                    }
                }
            }

            return -1;
        }
        return -1;
    }

    /**
     * Returns one card per rank of the lowest run of length ranks that starts above the target's
     * run, or -1. minimum sets one bit in each nibble of the target's run, so comparing runs of
     * the same shape as longs compares their start ranks. For example, target rank 3 with length 5
     * sets nibbles 2-6: a hand run on nibbles 2-6 is equal and dropped, and one on 3-7 is greater
     * and used.
     */
    private long findStraight(byte seatIndex, int rank, int length) {
        long current;
        long mask;
        long minimum;

        mask = normalizeRanks(handBits[seatIndex]);
        minimum = 0;

        if (rank > 2) {
            for (int offset = 0; offset < length; offset++) {
                minimum |= 1L << ((((rank - 3) + offset) * 4));
            }
        }

        current = nextBitMask(1, length, mask);
        while (current > -1) {
            if (current > minimum) {
                byte found = 0;
                long result = 0;

                // Only nibbles 0-11 are read, the ranks nextBitMask can place a run on, and the
                // first card of each rank in the run is taken.
                for (int card = 0; card < 48; card += 4) {
                    if (((current >> card) & 1L) > 0L) {
                        for (int offset = card; offset < card + 4; offset++) {
                            if (((handBits[seatIndex] >> offset) & 1L) > 0L) {
                                result |= 1L << offset;
                                break;
                            }
                        }

                        found += 1;
                        if (found == length) {
                            return result;
                        }
                    }
                }
            }

            // drop the lowest rank of this run and search again
            for (int card = 0; card < 54; card++) {
                if (((current >> card) & 1L) > 0L) {
                    // Clearing the whole nibble, not only one card, pushes the next search at
                    // least one rank higher, so the loop always ends.
                    mask &= ~(15L << card);
                    break;
                }
            }
            mask = normalizeRanks(mask);
            current = nextBitMask(1, length, mask);
        }

        return -1;
    }

    /**
     * Same search as findStraight, but each rank of the run needs at least two cards and gives
     * two; minimum holds 3L per nibble. With rank argument 2 and length 3, any three consecutive
     * pairs within ranks 1-12 qualify.
     */
    private long findPairStraight(byte seatIndex, int rank, int length) {
        long current;
        long mask;
        long minimum;

        minimum = 0;
        mask = normalizeRanks(handBits[seatIndex]);

        if (rank > 2) {
            for (int offset = 0; offset < length; offset++) {
                minimum |= 3L << ((((rank - 3) + offset) * 4));
            }
        }

        current = nextBitMask(2, length, mask);
        while (current > -1) {
            if (current > minimum) {
                byte found = 0;
                long result = 0;

                for (int card = 0; card < 48; card += 4) {
                    if (((current >> card) & 1L) > 0L) {
                        byte pairCount = 0;
                        for (int offset = card; offset < card + 4; offset++) {
                            if (((handBits[seatIndex] >> offset) & 1L) > 0L) {
                                pairCount += 1;
                                result |= 1L << offset;
                                if (pairCount == 2) {
                                    break;
                                }
                            }
                        }

                        found += 1;
                        if (found == length) {
                            return result;
                        }
                    }
                }
            }

            for (int card = 0; card < 54; card++) {
                if (((current >> card) & 1L) > 0L) {
                    mask &= ~(15L << card);
                    break;
                }
            }
            mask = normalizeRanks(mask);
            current = nextBitMask(2, length, mask);
        }

        return -1;
    }

    /**
     * Same search as findStraight with three cards per rank of the run; minimum holds 7L per
     * nibble, and three cards are taken from each rank.
     */
    private long findTripleStraight(byte seatIndex, int rank, int length) {
        long current;
        long mask;
        long minimum;

        minimum = 0;
        mask = normalizeRanks(handBits[seatIndex]);

        if (rank > 2) {
            for (int offset = 0; offset < length; offset++) {
                minimum |= 7L << ((((rank - 3) + offset) * 4));
            }
        }

        current = nextBitMask(3, length, mask);
        while (current > -1) {
            if (current > minimum) {
                byte found = 0;
                long result = 0;

                for (int card = 0; card < 48; card += 4) {
                    if (((current >> card) & 1L) > 0L) {
                        byte tripleCount = 0;
                        for (int offset = card; offset < card + 4; offset++) {
                            if (((handBits[seatIndex] >> offset) & 1L) > 0L) {
                                tripleCount += 1;
                                result |= 1L << offset;
                                if (tripleCount == 3) {
                                    break;
                                }
                            }
                        }

                        found += 1;
                        if (found == length) {
                            return result;
                        }
                    }
                }
            }

            for (int card = 0; card < 54; card++) {
                if (((current >> card) & 1L) > 0L) {
                    mask &= ~(15L << card);
                    break;
                }
            }
            mask = normalizeRanks(mask);
            current = nextBitMask(3, length, mask);
        }

        return -1;
    }

    /**
     * After the lowest beating triple run, adds the length lowest remaining cards as kickers, one
     * per triple. The kickers may share a rank or include jokers. It returns -1 if fewer than
     * length cards are left.
     */
    private long findTripleStraightWithKicker(byte seatIndex, int rank, int length) {
        long base;
        long extra;
        byte found;

        base = findTripleStraight(seatIndex, rank, length);
        if (base == -1) {
            return -1;
        }

        extra = handBits[seatIndex] - base;
        found = 0;

        for (int card = 0; card < 54; card++) {
            if (((extra >> card) & 1L) > 0L) {
                found += 1;
                base |= 1L << card;
                if (found == length) {
                    return base;
                }
            }
        }

        return -1;
    }

    /**
     * After the triple run, collects length pairs from the remaining cards, lowest rank first,
     * recomputing extra after each pair. A rank of four can supply two pairs, because after its
     * first two cards are taken the next search still sees two. It returns -1 when the pairs run
     * out.
     */
    private long findPlaneWithPairs(byte seatIndex, int rank, int length) {
        long extra, pair;
        long base = findTripleStraight(seatIndex, rank, length);

        if (base == -1) {
            return -1;
        }

        extra = handBits[seatIndex] - base;
        pair = nextBitMask(2, 1, normalizeRanks(extra));

        byte found = 0;
        while (pair > -1) {
            for (int card = 0; card < 54; card += 4) {
                if (((pair >> card) & 1L) > 0L) {
                    byte pairCount = 0;

                    for (int offset = card; offset < card + 4; offset++) {
                        if (((extra >> offset) & 1L) > 0L) {
                            base |= 1L << offset;
                            pairCount += 1;
                            if (pairCount == 2) {
                                found += 1;

                                if (found == length) {
                                    return base;
                                }
                                // Only one pair is taken per pass; the outer break then leaves the
                                // nibble scan, since pair has a single nibble set.
                                break;
                            }
                        }
                    }
                    break;
                }
            }

            extra = handBits[seatIndex] - base;
            pair = nextBitMask(2, 1, normalizeRanks(extra));
        }

        return -1;
    }

    /**
     * Builds a beating quad plus the two lowest other cards of any ranks. The findBombs call
     * doubles multiplier as soon as the quad is found, before the other two cards are looked for.
     */
    private long findFourWithTwo(byte seatIndex, int rank) {
        long extra;
        byte found;

        long base = findBombs(seatIndex, rank);
        if (base == -1) {
            return -1;
        }

        extra = handBits[seatIndex] - base;
        found = 0;

        for (int card = 0; card < 54; card++) {
            if (((extra >> card) & 1L) > 0L) {
                found += 1;
                base |= 1L << card;
                if (found == 2) {
                    return base;
                }
            }
        }

        return -1;
    }

    /**
     * Builds a beating quad plus two pairs, lowest first, with the same loop as findPlaneWithPairs
     * and the pair count fixed at 2.
     */
    private long findFourWithPairs(byte seatIndex, int rank) {
        long pair, extra;
        long base = findBombs(seatIndex, rank);

        if (base == -1) {
            return -1;
        }

        extra = handBits[seatIndex] - base;
        pair = nextBitMask(2, 1, normalizeRanks(extra));

        byte found = 0;
        while (pair > -1) {
            for (int card = 0; card < 54; card += 4) {
                if (((pair >> card) & 1L) > 0L) {
                    byte pairCount = 0;

                    for (int offset = card; offset < card + 4; offset++) {
                        if (((extra >> offset) & 1L) > 0L) {
                            base |= 1L << offset;
                            pairCount += 1;
                            if (pairCount == 2) {
                                found += 1;
                                if (found == 2) {
                                    return base;
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            extra = handBits[seatIndex] - base;
            pair = nextBitMask(2, 1, normalizeRanks(extra));
        }

        return -1;
    }

    /**
     * Returns the full nibble of the lowest four-card rank above the target's rank. It doubles
     * multiplier each time it returns one, whatever the caller then does with the quad.
     */
    private long findBombs(byte seatIndex, int rank) {
        long current;
        long mask;
        long minimum;

        minimum = 0;
        mask = normalizeRanks(handBits[seatIndex]);

        if (rank > 2) {
            minimum = 15L << ((rank - 3) * 4);
        }

        current = nextBitMask(4, 1, mask);
        while (current > -1) {
            if (current > minimum) {
                for (int card = 0; card < 54; card += 4) {
                    if (((current >> card) & 1L) > 0L) {
                        long bomb = (15L << card);
                        multiplier *= 2;
                        return bomb;
                    }
                }
            }

            mask = normalizeRanks(mask - current);
            current = nextBitMask(4, 1, mask);
        }

        return -1;
    }

    /**
     * Both jokers, bits 52 and 53, form one play; multiplier doubles when they are found.
     */
    private long findJokerBomb(byte seatIndex) {
        if (((handBits[seatIndex] >> 52) & 3L) == 3L) {
            multiplier *= 2;
            return 3L << 52;
        }

        return -1;
    }

    /**
     * Moves the nonzero bytes within the first remaining[0] slots of handCards to the front,
     * keeping their order, with zeros after them. Each empty slot pulls in the next nonzero byte
     * from later. It returns once a scan reaches the last slot without finding one. For example,
     * [A, 0, 0, B] with 4 remaining becomes [A, B, 0, 0].
     */
    public final void compactHand() {
        for (int index = 0; index < remaining[0]; index++) {
            if (handCards[index] == 0) {
                for (int scan = index + 1; scan < remaining[0]; scan++) {
                    if (handCards[scan] != 0) {
                        handCards[index] = handCards[scan];
                        handCards[scan] = 0;
                        break;
                    }

                    if (scan == remaining[0] - 1) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Tells whether seat 0's play in playedBits[0] is allowed. On a lead, any recognized pattern
     * passes. Otherwise the joker bomb beats everything, a bomb beats lower kinds and lower bombs,
     * and any other play needs the same kind, the same length and a higher rank. Accepting a bomb
     * or the joker bomb doubles multiplier.
     */
    public final boolean canBeat() {
        int currentType;

        if (playedBits[2] == 0L && playedBits[1] == 0L) {
            // With both other plays empty, seat 0 leads. classifyPattern gives -1 for a set it
            // cannot recognize, and any value above 0 is accepted.
            currentType = classifyPattern(playedBits[0]);

            if (currentType > 0) {
                if (currentType == 14 || (currentType & 15) == 13) {
                    multiplier *= 2;
                }
                return true;
            }

            return false;
        }

        // The play to beat is seat 2's, the seat just before seat 0, or seat 1's if seat 2 has
        // none.
        long targetBits = playedBits[2];
        if (targetBits == 0L) {
            targetBits = playedBits[1];
        }

        int targetType = classifyPattern(targetBits);
        currentType = classifyPattern(playedBits[0]);

        if ((currentType & 15) == 14) {
            multiplier *= 2;
            return true;
        }
        else if ((targetType & 15) == 14) {
            return false;
        }
        else if ((currentType & 15) == 13) {
            if ((targetType & 15) < 13) {
                multiplier *= 2;
                return true;
            }

            // For bomb against bomb, the rank nibble decides: a quad of rank 9 (0x9D) beats a quad
            // of rank 4 (0x4D).
            if (((currentType >> 4) & 15) > ((targetType >> 4) & 15)) {
                multiplier *= 2;
                return true;
            }
            return false;
        }
        else if ((targetType & 15) == (currentType & 15)) {
            // For the same kind, the length nibble must match, and it is 0 for kinds without runs;
            // the rank must also be strictly higher. For example, a pair of rank 7 (0x72) beats a
            // pair of rank 5 (0x52) but not another pair of rank 5.
            if (((currentType >> 8) & 15) == ((targetType >> 8) & 15)) {
                if (((currentType >> 4) & 15) > ((targetType >> 4) & 15)) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return false;
    }

    // Result: low nibble is the pattern kind, next nibble the rank, next nibble the run length.
    private int classifyPattern(long bits) {
        // Works on normalized bits, which keep each rank's card count. cardCount selects the
        // candidate kinds, which are tried in the listed order, and the first match wins. For
        // example, 8 cards try a straight of 8, four consecutive pairs, a two-triple run with two
        // kickers, then a quad with two pairs.
        int[] patterns = new int[8];
        byte count = 0;
        long normalized = 0;
        byte cardCount = 0;

        normalized = normalizeRanks(bits);
        cardCount = countBits(normalized);

        for (count = 0; count < 8; count++) {
            patterns[count] = 0;
        }

        switch (cardCount) {
            case 1:
                return encodePattern(normalized, 1);
            case 2:
                // The two jokers together give 14 with rank 0; any other two-card set must be a
                // pair.
                if (((normalized >> 52) & 3L) == 3L) {
                    return 14;
                }

                long pair = 0;
                if ((pair = nextBitMask(2, 1, normalized)) == -1) {
                    return -1;
                }

                return encodePattern(pair, 2);
            case 3:
                long triple;
                if ((triple = nextBitMask(3, 1, normalized)) == -1) {
                    return -1;
                }

                return encodePattern(triple, 3);
            case 4:
                // Four cards need a triple first. A full rank of four makes a bomb (13); otherwise
                // the set is a triple with kicker (4), ranked by the triple. For example, three
                // cards of rank 6 with one of rank 9 give 0x64.
                if ((triple = nextBitMask(3, 1, normalized)) == -1) {
                    return -1;
                }

                long bomb;

                if ((bomb = nextBitMask(4, 1, normalized)) == -1) {
                    return encodePattern(triple, 4);
                }

                return encodePattern(bomb, 13);
            // Counts with no case here, such as 0 or more than 20, go to the default and return
            // -1.
            case 5:
                patterns[0] = 5;
                patterns[1] = 6;
                break;
            case 7:
                patterns[0] = 6;
                patterns[1] = 9;
                break;
            case 6:
                patterns[0] = 6;
                patterns[1] = 7;
                patterns[2] = 8;
                patterns[3] = 11;
                break;
            case 10:
                patterns[0] = 6;
                patterns[1] = 7;
                patterns[2] = 10;
                break;
            case 8:
                patterns[0] = 6;
                patterns[1] = 7;
                patterns[2] = 9;
                patterns[3] = 12;
                break;
            case 12:
                patterns[0] = 6;
                patterns[1] = 7;
                patterns[2] = 8;
                patterns[3] = 9;
                break;
            case 11:
                patterns[0] = 6;
                patterns[1] = 10;
                break;
            case 9:
                patterns[0] = 6;
                patterns[1] = 8;
                break;
            case 13:
                patterns[0] = 9;
                break;
            case 14:
                patterns[0] = 7;
                patterns[1] = 10;
                break;
            case 15:
                patterns[0] = 8;
                patterns[1] = 10;
                break;
            case 16:
                patterns[0] = 7;
                patterns[1] = 9;
                break;
            case 17:
                patterns[0] = 10;
                break;
            case 18:
                patterns[0] = 7;
                patterns[1] = 8;
                break;
            case 19:
                patterns[0] = 9;
                break;
            case 20:
                patterns[0] = 7;
                patterns[1] = 10;
                patterns[2] = 9;
                break;
            default:
                return -1;
        }

        // At most four entries are filled, so the loop stops at the first 0.
        for (count = 0; count < 8 && patterns[count] != 0; count++) {
            int result;

            if ((result = findByKind(normalized, patterns[count])) != -1) {
                return result;
            }
        }

        return -1;
    }

    /**
     * Maps a kind number to its classifier; each classifier returns the encoded pattern or -1.
     */
    private int findByKind(long bits, int kind) {
        switch (kind) {
            case 5:
                return classifyTriplePair(bits);
            case 6:
                return classifySingleStraight(bits);
            case 7:
                return classifyPairStraight(bits);
            case 8:
                return classifyTripleStraight(bits);
            case 9:
                return classifyTripleStraightWithKicker(bits);
            case 10:
                return classifyPlaneWithPairs(bits);
            case 11:
                return classifyQuadWithSingles(bits);
            case 12:
                return classifyQuadWithPairs(bits);
        }

        return 1;
    }

    /**
     * The lowest triple is the root, and the rest must be exactly one pair. For example, a rank of
     * four plus one other card leaves two singles and gives -1. The result is encoded with the
     * triple's rank.
     */
    private int classifyTriplePair(long bits) {
        long root;
        long extra;
        long pair;

        if ((root = nextBitMask(3, 1, bits)) == -1) {
            return -1;
        }

        extra = bits - root;
        if (((pair = nextBitMask(2, 1, normalizeRanks(extra)))) == -1) {
            return -1;
        }

        if (normalizeRanks(extra) - pair == 0) {
            return encodePattern(root, 5);
        }
        return -1;
    }

    /**
     * Tries lengths from 12 down to 5. The first length with any run decides, and the set must
     * equal that run exactly, or the result is -1. For example, five cards on nibbles 2-6 give 6 |
     * 3 << 4 | 5 << 8 = 0x536.
     */
    private int classifySingleStraight(long bits) {
        long straight;
        int length;

        for (length = 12; length >= 5; length--) {
            if ((straight = nextBitMask(1, length, bits)) != -1) {
                if (bits - straight == 0) {
                    return encodePattern(straight, 6) | (length << 8);
                }

                return -1;
            }
        }
        return -1;
    }

    /**
     * Tries pair runs from 10 ranks down to 3 under the same first-run-decides rule; 10 pairs is
     * 20 cards, the largest count classifyPattern handles.
     */
    private int classifyPairStraight(long bits) {
        long straight;
        int length;

        for (length = 10; length >= 3; length--) {
            if ((straight = nextBitMask(2, length, bits)) != -1) {
                if (bits - straight == 0) {
                    return encodePattern(straight, 7) | (length << 8);
                }

                return -1;
            }
        }
        return -1;
    }

    /**
     * Tries triple runs from 6 ranks down to 2, for example two consecutive triples for 6 cards;
     * the set must be nothing but the run.
     */
    private int classifyTripleStraight(long bits) {
        long straight;
        int length;

        for (length = 6; length >= 2; length--) {
            if ((straight = nextBitMask(3, length, bits)) != -1) {
                if (bits - straight == 0) {
                    return encodePattern(straight, 8) | (length << 8);
                }

                return -1;
            }
        }
        return -1;
    }

    /**
     * After the longest triple run, the rest must hold exactly length cards of any ranks. A set
     * that is only the run gives -1 here.
     */
    private int classifyTripleStraightWithKicker(long bits) {
        long straight;
        int length;

        for (length = 6; length >= 2; length--) {
            if ((straight = nextBitMask(3, length, bits)) != -1) {
                if (bits - straight != 0) {
                    if (countBits(bits - straight) == length) {
                        return encodePattern(straight, 9) | (length << 8);
                    }

                    return -1;
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Each pass subtracts the piece found last and renormalizes before looking for the next pair.
     * After length passes the final pair is still in bits, so the closing check requires bits to
     * hold nothing else. For example, with length 2: subtract the run, find pair one, subtract it,
     * find pair two, then bits minus pair two must be 0.
     */
    private int classifyPlaneWithPairs(long bits) {
        long straight;
        int length;

        for (length = 6; length >= 2; length--) {
            if ((straight = nextBitMask(3, length, bits)) != -1) {
                if (bits - straight != 0) {
                    long pair = straight;
                    for (int index = length; index >= 1; index--) {
                        bits = normalizeRanks(bits - pair);
                        pair = nextBitMask(2, 1, bits);
                        if (pair == -1) {
                            return -1;
                        }
                    }

                    if (bits - pair == 0) {
                        return encodePattern(straight, 10) | (length << 8);
                    }

                    return -1;
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Accepts a quad plus exactly two other cards, which may be a pair or the two jokers.
     */
    private int classifyQuadWithSingles(long bits) {
        long bomb;

        if ((bomb = nextBitMask(4, 1, bits)) != -1) {
            if (bits - bomb != 0) {
                if (countBits(bits - bomb) == 2) {
                    return encodePattern(bomb, 11);
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Accepts a quad plus exactly two pairs, checked with the same subtract-and-renormalize loop
     * as classifyPlaneWithPairs, run twice.
     */
    private int classifyQuadWithPairs(long bits) {
        long bomb;
        byte count;

        if ((bomb = nextBitMask(4, 1, bits)) == -1) {
            return -1;
        }

        if (bits - bomb == 0) {
            return -1;
        }

        long pair = bomb;
        for (count = 0; count < 2; count++) {
            bits = normalizeRanks(bits - pair);
            pair = nextBitMask(2, 1, bits);

            if (pair == -1) {
                return -1;
            }
        }

        if (bits - pair == 0) {
            return encodePattern(bomb, 12);
        }

        return -1;
    }

    /**
     * The rank is the nibble of the lowest set bit plus 1 for bits below 52, 14 for the small
     * joker and 15 for the big one; the kind sits in the low nibble. Callers pass the base or run
     * mask, so a combination is ranked by its lowest base rank; a run on nibbles 3-7 gets rank 4.
     * An empty mask gives -1.
     */
    private static int encodePattern(long bits, int kind) {
        for (byte index = 0; index < 52; index++) {
            if (((bits >> index) & 1L) > 0L) {
                byte rank = (byte)((index / 4) + 1);
                return kind | (rank << 4);
            }
        }

        if (((bits >> 52) & 1L) > 0L) {
            return kind | (14 << 4);
        } else if (((bits >> 53) & 1L) > 0L) {
            return kind | (15 << 4);
        }
        return -1;
    }

    // Lowest run of `ranks` consecutive ranks holding at least `cardsPerRank` cards each, or -1.
    private static long nextBitMask(int cardsPerRank, int ranks, long bits) {
        long mask = 0;
        byte limit = 0;

        // limit first gets cardsPerRank low bits (2 gives 0b11), and the mask repeats it in ranks
        // nibbles, so (2, 3) gives 0x333. Only the low bits of each nibble are tested, so the
        // input must be normalized.
        for (byte index = 0; index < cardsPerRank; index++) {
            limit = (byte) (limit << 1);
            limit |= 1;
        }

        for (byte index = 0; index < ranks; index++) {
            mask <<= 4;
            mask |= limit;
        }

        // A single rank is tried at 14 positions, nibbles 0-13 including the joker nibble. A run
        // is tried at 13 - ranks positions, so it never reaches nibble 12.
        limit = 14;
        if (ranks != 1) {
            limit = (byte) (13 - ranks);
        }

        for (byte index = 0; index < limit; index++) {
            if ((mask & bits) == mask) {
                return mask;
            }
            mask <<= 4;
        }

        return -1;
    }

    private static byte countBits(long bits) {
        byte count = 0;

        for (byte index = 0; index < 54; index++) {
            if (((bits >> index) & 1L) > 0L) {
                count += 1;
            }
        }

        return count;
    }

    // Moves the cards of each rank to the lowest bits of its nibble, keeping their count.
    private static long normalizeRanks(long bits) {
        // Only the 13 rank nibbles are rewritten, and the joker bits 52 and 53 pass through
        // unchanged. For example, a nibble 1010 holding two cards becomes 0011.
        long normalized = 0;
        byte rank = 0;

        for (rank = 0; rank < 13; rank++) {
            switch ((byte)((bits >> (rank * 4)) & 15L)) {
                case 1:
                case 2:
                case 4:
                case 8:
                    normalized = 1;
                    break;
                case 3:
                case 5:
                case 6:
                case 9:
                case 10:
                case 12:
                    normalized = 3;
                    break;
                case 7:
                case 11:
                case 13:
                case 14:
                    normalized = 7;
                    break;
                case 15:
                    normalized = 15;
                    break;
                default:
                    normalized = 0;
                    break;
            }

            // Each nibble is cleared and then refilled, so the loop rewrites its copy of bits in
            // place.
            bits &= ~(15L << (rank * 4));
            bits |= (normalized << (rank * 4));
        }

        return bits;
    }

    /**
     * Bit 7 is the selection flag of a packed card; clearing it gives back the plain card byte.
     */
    public static byte clearFlag(byte value) {
        return (byte)(value & ~0x80);
    }

    public static byte setFlag(byte value) {
        return (byte)(value | 0x80);
    }

    /**
     * Fills dealOrder with each index 0-19 exactly once: first those whose bit is set in a
     * random word, then the rest. Example: if only bits 0 and 2 are set, the list is 0, 2, then 1,
     * 3, 4 up to 19.
     */
    public final void saveAndShuffle() {
        byte cardIndex;
        for (cardIndex = 0; cardIndex < 20; cardIndex++) {
            savedHand[cardIndex] = handCards[cardIndex];
            handCards[cardIndex] = 0x00;
        }

        // Cards whose bit is set in the random word come first in dealOrder, in index order.
        int mask = CardGame.nextRandom();
        int count = 0;
        for (cardIndex = 0; cardIndex < 20; cardIndex++) {
            if (((mask >> cardIndex) & 1) > 0) {
                dealOrder[count++] = cardIndex;
            }
        }

        // Inverting the word makes the second pass pick exactly the indices the first one skipped,
        // so together they write 20 entries and count ends at 20.
        mask = ~mask;
        for (cardIndex = 0; cardIndex < 20; cardIndex++) {
            if (((mask >> cardIndex) & 1) > 0) {
                dealOrder[count++] = cardIndex;
            }
        }
    }

    private void clearHandCards() {
        for (int i = 0; i < 20; i++) {
            handCards[i] = 0;
        }
    }

    private void clearSavedAndIndices() {
        for (int i = 0; i < 20; i++) {
            savedHand[i] = 0;
            dealOrder[i] = 0;
        }
    }

    /**
     * Adds the three cards left in deck to the leader's hand and sets the counts to 20 for the
     * leader and 17 for the others. leader must already be set, since -1 is not an array index.
     * The addition equals OR because the deck and hand masks share no bits after dealCards. When
     * the leader is seat 0, its packed hand is rebuilt to include the new cards.
     */
    public final void giveBottomCards() {
        for (int i = 0; i < 3; i++) {
            remaining[i] = 17;
        }

        handBits[leader] += deck;
        if (leader == 0) {
            clearHandCards();
            packHand();
            remaining[0] = 20;
        } else {
            remaining[leader] = 20;
        }
    }

    /**
     * A card byte with bit 7 set reads as negative, so this reports whether any card of seat 0 is
     * selected.
     */
    public final boolean hasFlaggedCard() {
        for (int i = 19; i >= 0; i--) {
            if (handCards[i] < 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Joins two CardGame.nextRandom values, the first shifted up 31 bits, into the word whose bits
     * 0-53 dealCards tests.
     */
    private static long nextRandomBits() {
        return ((long)CardGame.nextRandom() << 31) | CardGame.nextRandom();
    }

    /**
     * Decodes the packHand suit field; jokers give 4 and 5, and the mask drops bit 7.
     */
    public static int suitOf(byte value) {
        return value & 7;
    }

    /**
     * Decodes the packHand rank field, 1-13 for normal cards and 14 and 15 for the jokers; the
     * mask drops the flag bit.
     */
    public static int rankOf(byte value) {
        return (value >> 3) & 15;
    }

    /**
     * Scans seats starting at turn; a later seat must bid strictly higher, so ties go to the seat
     * met first. If no bid is above 0, leader keeps its old value.
     */
    public final void pickLeader() {
        byte best = 0;

        // best starts at 0, so a seat that bids 0 never becomes the leader.
        for (byte offset = 0; offset < 3; offset++) {
            if (best < bids[(turn + offset) % 3]) {
                best = bids[(turn + offset) % 3];
                leader = (byte)((turn + offset) % 3);
            }
        }
    }

    /**
     * Only seats 1 and 2 bid here, at random from 1 to 3.
     */
    public final void rollBids() {
        for (byte seat = 1; seat < 3; seat++) {
            bids[seat] = (byte)CardGame.randomInt(1, 3);
        }
    }

    /**
     * Zero-sum: the leader wins or loses twice the stake and each other seat the stake, where
     * stake = bids[leader] * multiplier. Example: bid 3, multiplier 4, winner equal to leader:
     * leader +24, others -12 each. Nothing changes while leader is -1.
     */
    public final void adjustScores(byte winner) {
        byte index = 0;

        if (leader == -1) {
            return;
        }

        // deltas is overwritten for every seat, so it holds only this call's changes; the two
        // branches differ only in sign.
        if (winner == leader) {
            for (index = 0; index < 3; index++) {
                if (index == leader) {
                    scores[index] += 2 * bids[leader] * multiplier;
                    deltas[index] = 2 * bids[leader] * multiplier;
                } else {
                    scores[index] -= bids[leader] * multiplier;
                    deltas[index] = 0 - bids[leader] * multiplier;
                }
            }
        } else {
            for (index = 0; index < 3; index++) {
                if (index == leader) {
                    scores[index] -= 2 * bids[leader] * multiplier;
                    deltas[index] = 0 - (2 * bids[leader] * multiplier);
                } else {
                    scores[index] += bids[leader] * multiplier;
                    deltas[index] = bids[leader] * multiplier;
                }
            }
        }
    }
}
