/**
 * Ignores the index: restarts the current section at step 0 with phase 2, keeping totalRemaining.
 */
public final class SpecialTimeline extends Timeline {

    // 不切换信息段，只把状态置为2并从头开始当前段
    public final void gotoSection(int index) {
        this.phase = 2; // 关键区别
        this.stepIndex = 0;
        this.stepRemaining = LevelData.spriteActions[groupIndex][sectionIndex][stepIndex][1];
    }
}
