/*
 * Tracks a level, an attack value and an experience total for four slots. In form 0 the slot is
 * chosen by GameCanvas.weapon, and in form 1 by angelSlot. currentAttack refreshes the slot's
 * attack from a fixed per-level table and returns it, while addExp raises the slot's level when
 * its experience crosses a threshold. Both read GameCanvas.form and GameCanvas.weapon at call
 * time. Any other form changes nothing and yields an attack of 0.
 */
package unnamed;

public final class GeneralPool {
    public byte[] levels = new byte[4];
    public int[] attacks = new int[4];
    public int[] exp = new int[4]; //the accumulate amount
    /**
     * Slot used in form 1; defaults to the last of the four entries.
     */
    public int angelSlot = 3;
    
    public final int currentAttack() {
        int ans=0;
        if (GameCanvas.form==0){
            switch (this.levels[GameCanvas.weapon]) {
                case 0:
                    // A slot at level 0 is raised to 1 here and falls through to the level 1
                    // values, so weapon 0 starts at attack 60.
                    this.levels[GameCanvas.weapon]=1;
                case 1:
                    switch (GameCanvas.weapon) {
                    case 0:
                        attacks[0]=60;
                        break;
                    case 1:
                        attacks[1]=80;
                        break;
                    case 2:
                        attacks[2]=75;
                        break;
                    // Other weapon indices keep whatever attack value they already hold.
                    default:
                        break;
                }
                    break;

                case 2:
                    switch (GameCanvas.weapon) {
                    case 0:
                        attacks[0]=85;
                        break;
                    case 1:
                        attacks[1]=100;
                        break;
                    case 2:
                        attacks[2]=95;
                        break;

                    default:
                        break;
                    }
                    break;
                case 3:
                    switch (GameCanvas.weapon) {
                    case 0:
                        attacks[0]=110;
                        break;
                    case 1:
                        attacks[1]=130;
                        break;
                    case 2:
                        attacks[2]=120;
                        break;
                    default:
                        break;
                    }
                    break;
                case 4:
                    switch (GameCanvas.weapon) {
                    case 0:
                        attacks[0]=140;
                        break;
                    case 1:
                        attacks[1]=180;
                        break;
                    case 2:
                        attacks[2]=160;
                        break;
                    default:
                        break;
                    }
                    break;
                    
                // Levels above 4 write nothing and return the stored attack.
                default:
                    break;
            }
            ans = this.attacks[GameCanvas.weapon];

        } else if (GameCanvas.form == 1) {
            switch (this.levels[angelSlot]) {
                // Unlike form 0, level 0 is not raised to 1 here, but it still gets the level 1
                // attack of 70.
                case 0:
                case 1:
                    attacks[angelSlot] = 70;
                    break;

                case 2:
                    attacks[angelSlot] = 166;
                    break;

                case 3:
                    attacks[angelSlot] = 286;
                    break;

                case 4:
                    attacks[angelSlot] = 400;
                    break;
            }
            ans = this.attacks[angelSlot];
            
        }
        return ans;
    }

    public final void addExp(int amount) {
        if (GameCanvas.form == 0) {
            switch (levels[GameCanvas.weapon]) {
                case 0:
                    // The rise from 0 to 1 falls through, so the same call also banks the
                    // experience.
                    levels[GameCanvas.weapon] = 1;
                case 1:
                    exp[GameCanvas.weapon] += amount;
                    // Form 0 uses a strict threshold and discards the surplus: 900 plus 200 gives
                    // 1100, which exceeds 1000, so the slot becomes level 2 with 0 experience.
                    if (exp[GameCanvas.weapon] > 1000) {
                        levels[GameCanvas.weapon] = 2;
                        exp[GameCanvas.weapon] = 0;
                    }
                    break;
                case 2:
                    exp[GameCanvas.weapon] += amount;
                    if (exp[GameCanvas.weapon] > 5000) {
                        levels[GameCanvas.weapon] = 3;
                        exp[GameCanvas.weapon] = 0;
                    }
                    break;
                case 3:
                    exp[GameCanvas.weapon] += amount;
                    if (exp[GameCanvas.weapon] > 10000) {
                        levels[GameCanvas.weapon] = 4;
                        exp[GameCanvas.weapon] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        else if (GameCanvas.form == 1) {
            // In form 1, experience is added before the level check, even at level 4, and is never
            // reset, so the thresholds 1000, 5000 and 10000 apply to the running total.
            exp[angelSlot] += amount;
            switch (levels[angelSlot]) {
                case 0:
                    levels[angelSlot]=1;
                case 1:
                    // At most one level is gained per call: a total of 5100 from level 1 reaches
                    // only level 2, and the next call moves it to 3.
                    if ( exp[angelSlot] >= 1000) {
                        levels[angelSlot] = 2;
                    }
                    break;
                case 2:
                    if (exp[angelSlot] >= 5000) {
                        levels[angelSlot] = 3;
                    }
                    break;
                case 3:
                    if (exp[angelSlot] >= 10000) {
                        levels[angelSlot] = 4;
                    }
                    break;

            }

        }

    }
}
