/*
 * Plays background music from resources under /data/music/, holding one Player at a time.
 * playTrack loads and prefetches a track only when the index changed or no player exists, and sets
 * its loop budget, but it does not start playback. Sound begins when handleEnd(true) runs while
 * currentTrack is set. That call either starts an endless loop or spends one remaining loop.
 * stopPlayback halts the player without releasing it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
* AudioPlayer - 背景音乐播放
*/
public final class AudioPlayer {

    public VolumeControl volumeControl;
    /**
     * handleEnd sets currentTrack to -1 once a track has been dealt with. requestedTrack keeps the
     * loaded index so that a repeat request reuses the prefetched player.
     */
    public byte currentTrack, requestedTrack = 0;
    public byte loopsLeft;
    public Player player;
    public final String[] trackNames = {
        "begin_0", "daoguan_1", "chun_2", "xia_3", "qiu_4", "dong_5", "ta_6", "hill_7",
        "boss_8"
    };

    /**
     * Indexed by track number and copied into loopsLeft by playTrack.
     */
    public final byte[] trackLoops = { // the num of repetition for each track(-1=inf)
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    private Player loadTrack(String trackName, int mediaType) { // loads in any new track

        String[] type = {"audio/midi", "audio/x-wav"};
        // Any exception is swallowed, including a missing resource or a failed volume lookup. The
        // method then returns whatever player is held, possibly null.
        try { // 载入音轨前首先删除残余
            if (mediaType >= 0) {
                if (player != null) {
                    player.close(); //先关闭再加载
                }
                player = null;

                player = Manager.createPlayer(
                        getClass().getResourceAsStream(
                        new StringBuffer().append("/data/music/").append(trackName).append(".mid").toString()),
                        type[mediaType]);

                player.prefetch();
                // Cleared so that setVolume fetches the control from the new player and not from
                // the closed one.
                volumeControl = null;
                setVolume(50);
            }
        } catch (Exception e) {
        }
        return (player);
    }

    //演奏音乐
    public final boolean playTrack(int trackNum) {

        try {
            // Example: calling playTrack(3) twice loads only on the first call. The second call
            // just resets loopsLeft and currentTrack.
            if (requestedTrack != (byte) trackNum || player == null) {
                loadTrack(trackNames[trackNum], 0);
            }
            loopsLeft = trackLoops[trackNum];
            requestedTrack = currentTrack = (byte) trackNum;//请求音轨和数据一致

            return true;
        } catch (Exception e) {
            // An index outside trackNames throws before any field changes, so the result is false.
            return false;
        }
    }

    private void startPlayback() {
        try {
            player.start();

        } catch (Exception e) {
        }
    }

    public final void handleEnd(boolean wasCompleted) {
        if (currentTrack > -1) {
            if (wasCompleted) {
                // check the loop num if there is any loops left, if not - the track has ended
                if (loopsLeft == -1 && player != null) //无限循环
                {
                    if (player.getState() != Player.STARTED) {
                        player.setLoopCount(-1);
                        startPlayback();
                    }
                    currentTrack = -1;
                } else if (loopsLeft > 0 && player != null && player.getState() != Player.STARTED) {
                    player.setLoopCount(1);
                    startPlayback();
                    loopsLeft--;
                } else if (loopsLeft == 0) {
                    currentTrack = -1;
                    requestedTrack = 0;
                }
            } else {
                currentTrack = -1;
            }
        }
    }

    //release
    public final boolean stopPlayback() {

        try {
            if (player != null) {
                player.stop(); //防止在音乐开始前按任意键的错误
            }
        } catch (Exception e) {
        }
        // Always false, whether or not the stop succeeded.
        return false;
    }

    private void setVolume(int value) {

        if (null == volumeControl) { // 只在首次需要时获取
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
        }
        volumeControl.setLevel(value); // 0-100
    }
}
