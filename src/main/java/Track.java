final class Track
{
    public final String title;
    public final String path;
    public final String kind;
    public final int length;
    public final boolean isLooped;
    public final boolean hasEncore;

    private Track(String path, String kind, String title, int length, String[] bandsInvolved, byte[] bandCoolness, boolean isLooped, boolean hasEncore, String encode, String randStr, AchievementTracker achievementTracker)
    {
        this.path = path;
        this.kind = kind;
        this.title = title;
        this.length = length;
        this.isLooped = isLooped;
        this.hasEncore = hasEncore;
        achievementTracker.ensureEntry(this);
    }

    public Track (String path, String kind, String title, int length, String[] bandsInvolved, byte[] bandCoolness, boolean isLooped, boolean hasEncore, AchievementTracker achievementTracker)
    {
        this(path, kind, title, length, null, null, false, hasEncore, null, null, achievementTracker);
    }
}
