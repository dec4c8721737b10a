package com.taltavik.rvs.viewer;

/**
 * Entry point of the SDK: one shared instance holds Media, Command and StreamerInfoMgr. init()
 * must run before any of them is used, and destroy() when the app is done with them.
 */
public final class Viewer {
    private static Viewer viewer;

    private final Media media;
    private final Command command;
    private final StreamerInfoMgr streamerInfoMgr;

    private Viewer() {
        media = new Media();
        command = new Command();
        streamerInfoMgr = new StreamerInfoMgr();
    }

    public static synchronized Viewer getViewer() {
        if (viewer == null) {
            viewer = new Viewer();
        }
        return viewer;
    }

    /**
     * Loads the native core and starts Media and Command. True only when both started.
     */
    public boolean init() {
        System.loadLibrary("rvsviewer");
        boolean mediaStarted = media.init();
        boolean commandStarted = command.init();
        return mediaStarted && commandStarted;
    }

    public void destroy() {
        media.destroy();
        command.destroy();
    }

    public Media getMedia() {
        return media;
    }

    public Command getCommand() {
        return command;
    }

    public StreamerInfoMgr getStreamerInfoMgr() {
        return streamerInfoMgr;
    }
}
