package melvotra.scene3d.navtools;

/**
 * How the cursor snaps: not at all, to anything, or through the tool's filter in one pass or in two
 * (the second pass searching what the first pass found).
 */
public enum SnapMode
{
    NONE(false),
    ANY(false),
    FILTERED_ONE_PASS(true),
    FILTERED_TWO_PASS(true);

    public final boolean requiresFilter;

    private SnapMode(boolean requiresFilter)
    {
        this.requiresFilter = requiresFilter;
    }
}
