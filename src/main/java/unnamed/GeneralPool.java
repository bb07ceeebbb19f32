package unnamed;

public final class GeneralPool {
    public byte[] stages = new byte[4];
    public int[] values = new int[4];
    public int[] accumulated = new int[4]; //the accumulate amount
    public int slotCount = 3;
    
    public final int currentValue() {
        int ans=0;
        if (GameCanvas.form==0){
            switch (this.stages[GameCanvas.weapon]) {
                case 0:
                    this.stages[GameCanvas.weapon]=1;
                case 1:
                    switch (GameCanvas.weapon) {
                    case 0:
                        values[0]=60;
                        break;
                    case 1:
                        values[1]=80;
                        break;
                    case 2:
                        values[2]=75;
                        break;
                    default:
                        break;
                }
                    break;

                case 2:
                    switch (GameCanvas.weapon) {
                    case 0:
                        values[0]=85;
                        break;
                    case 1:
                        values[1]=100;
                        break;
                    case 2:
                        values[2]=95;
                        break;

                    default:
                        break;
                    }
                    break;
                case 3:
                    switch (GameCanvas.weapon) {
                    case 0:
                        values[0]=110;
                        break;
                    case 1:
                        values[1]=130;
                        break;
                    case 2:
                        values[2]=120;
                        break;
                    default:
                        break;
                    }
                    break;
                case 4:
                    switch (GameCanvas.weapon) {
                    case 0:
                        values[0]=140;
                        break;
                    case 1:
                        values[1]=180;
                        break;
                    case 2:
                        values[2]=160;
                        break;
                    default:
                        break;
                    }
                    break;
                    
                default:
                    break;
            }
            ans = this.values[GameCanvas.weapon];

        } else if (GameCanvas.form == 1) {
            switch (this.stages[slotCount]) {
                case 0:
                case 1:
                    values[slotCount] = 70;
                    break;

                case 2:
                    values[slotCount] = 166;
                    break;

                case 3:
                    values[slotCount] = 286;
                    break;

                case 4:
                    values[slotCount] = 400;
                    break;
            }
            ans = this.values[slotCount];
            
        }
        return ans;
    }

    public final void addProgress(int amount) {
        if (GameCanvas.form == 0) {
            switch (stages[GameCanvas.weapon]) {
                case 0:
                    stages[GameCanvas.weapon] = 1;
                case 1:
                    accumulated[GameCanvas.weapon] += amount;
                    if (accumulated[GameCanvas.weapon] > 1000) {
                        stages[GameCanvas.weapon] = 2;
                        accumulated[GameCanvas.weapon] = 0;
                    }
                    break;
                case 2:
                    accumulated[GameCanvas.weapon] += amount;
                    if (accumulated[GameCanvas.weapon] > 5000) {
                        stages[GameCanvas.weapon] = 3;
                        accumulated[GameCanvas.weapon] = 0;
                    }
                    break;
                case 3:
                    accumulated[GameCanvas.weapon] += amount;
                    if (accumulated[GameCanvas.weapon] > 10000) {
                        stages[GameCanvas.weapon] = 4;
                        accumulated[GameCanvas.weapon] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        else if (GameCanvas.form == 1) {
            accumulated[slotCount] += amount;
            switch (stages[slotCount]) {
                case 0:
                    stages[slotCount]=1;
                case 1:
                    if ( accumulated[slotCount] >= 1000) {
                        stages[slotCount] = 2;
                    }
                    break;
                case 2:
                    if (accumulated[slotCount] >= 5000) {
                        stages[slotCount] = 3;
                    }
                    break;
                case 3:
                    if (accumulated[slotCount] >= 10000) {
                        stages[slotCount] = 4;
                    }
                    break;

            }

        }

    }
}
