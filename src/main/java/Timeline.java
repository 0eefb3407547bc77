/**
* 动作指令时间轴核心
*/
public class Timeline {

    /**
     * Stays -1 until startSection sets 0; SpecialTimeline.gotoSection sets 2.
     */
    public byte phase = -1; //状态，初始为-1
    public short sectionIndex = 0; //信息段索引(默认0)
    public short stepIndex = -1; //时步
    public byte groupIndex = 0; //编队索引
    public short originX = 0; //参照点
    public short originY = 0;
    public byte variant = 0; //衍生类型
    public short stepRemaining = -1; //时步计时器
    /**
     * Starts as the sum of the section's step durations and drops by one per normal tick.
     * gotoSection resets it to 0, so it goes negative after a wrap.
     */
    public short totalRemaining = 0; //理论时限递减计数器

    public final boolean isRemainingAtMost(int limit) {
        return totalRemaining <= limit;
    }

    public final void advance() {
        // Runs duration+1 ticks; for example, a step of 3 gives 4 ticks.
        short len = LevelData.spriteActions[groupIndex][sectionIndex][stepIndex][1];
        for (int i = 0; i < len + 1; i++) {
            tick();
        }
    }

    public final short[] currentStep() {
        return LevelData.spriteActions[groupIndex][sectionIndex][stepIndex];
    }

    /**
     * Example with durations {2,1}: after startSection, stepRemaining is 2. Two ticks bring it to
     * 0, the third moves to step 1 and leaves 0, and the fourth wraps back to step 0.
     */
    public final void tick() {
        if (stepRemaining <= 0) { // 上一个持续时间耗尽，或者刚建立（-1）
            stepIndex++; // 进入下一个时步

            short[][] steps = LevelData.spriteActions[groupIndex][sectionIndex];
            if (stepIndex >= steps.length) {
                // Dispatches to the subclass, so a SpecialTimeline also gets phase 2 here.
                this.gotoSection(sectionIndex); // 到达末端，重头循环
                // The wrap tick uses one unit of the restarted step but does not decrement
                // totalRemaining.
                stepRemaining--;
                return;
            }
            stepRemaining = steps[stepIndex][1]; // 更新新的保持时长
        }

        stepRemaining--; // 持续时间仍不够，递减观察/保持时长
        totalRemaining--; // 递减理论时限
    }

    public void init(int group, int infoIndex, int variant, int originX, int originY) {
        this.originX = (short) originX;
        this.originY = (short) originY;

        this.sectionIndex = (short) infoIndex;
        // groupIndex must be set before startSection, which reads it.
        this.groupIndex = (byte) group;
        this.variant = (byte) variant;
        startSection(infoIndex);
    }

    public void startSection(int index) {
        this.sectionIndex = (short) index;
        this.stepIndex = 0;
        this.phase = 0; //起点状态

        this.totalRemaining = 0;
        short[][] steps = LevelData.spriteActions[groupIndex][sectionIndex];
        for (int i = steps.length - 1; i >= 0; i--) {
            this.totalRemaining += steps[i][1]; // 遍历累计该信息段的理论时限
        }
        this.stepRemaining = steps[stepIndex][1];
    }

    public void gotoSection(int index) {
        this.sectionIndex = (short) index;
        this.totalRemaining = 0;
        this.stepIndex = 0;
        this.stepRemaining = LevelData.spriteActions[groupIndex][sectionIndex][stepIndex][1];
    }
}
