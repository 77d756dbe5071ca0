package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

/**
 * A resumable unit of dungeon build work that is ticked under a block budget,
 * so huge operations are spread over many ticks.
 *
 * <p><b>Contract:</b>
 * <ul>
 *   <li>{@link #tick()} performs at most roughly the tick's budget of work, then
 *       returns. It returns {@code true} once the phase is fully complete.</li>
 *   <li>The implementation owns its own cursor/progress across ticks.</li>
 *   <li>{@link #abort()} is called when the build must stop early.</li>
 * </ul>
 */
public interface BudgetedBuildTask {

    /**
     * Performs one tick's worth of work.
     *
     * @return {@code true} when this phase is finished (no further ticks needed),
     *         {@code false} if there is more work to do on a later tick.
     */
    boolean tick();

    /**
     * Called if the build is stopping before {@link #tick()} returned true.
     */
    void abort();

    /**
     * Approximate completion in [0, 1] for progress reporting.
     */
    float progress();
}
