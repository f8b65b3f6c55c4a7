final class Track
{
    public final String id;
    public final String artist;
    public final String name;
    public final int length;
    public final boolean isNew;
    public final boolean hasEncore;

    private Track(String artist, String name, String id, int length, String[] bandsInvolved, byte[] bandCoolness, boolean isNew, boolean hasEncore, String encode, String randStr, AchievementTracker achievementTracker)
    {
        this.artist = artist;
        this.name = name;
        this.id = id;
        this.length = length;
        this.isNew = isNew;
        this.hasEncore = hasEncore;
        achievementTracker.ensureEntry(this);
    }

    public Track (String artist, String name, String id, int length, String[] bandsInvolved, byte[] bandCoolness, boolean isNew, boolean hasEncore, AchievementTracker achievementTracker)
    {
        this(artist, name, id, length, null, null, false, hasEncore, null, null, achievementTracker);
    }
}
