/*
 * Holds a playlist's settings and tracks in memory and moves them to and from a private app file.
 * PlaylistLoader writes and reads a fixed binary layout through DataOutputStream and
 * DataInputStream, while PlaylistExpander builds the track list from parallel arrays. Both expose
 * a volatile state that another thread can set to stop a run between tracks. Both keep the
 * finished Playlist inside until a caller takes it through the Playlist(PlaylistLoader, …)
 * constructor or toPlaylist.
 */
package com.obvivio.soysongaudioluna;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with its play settings, stored in an app file.
 */
final class Playlist
{
    static final class Track
    {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file,
              String title,
              String description,
              String trackType)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    final String id;
    final String name;
    int position;
    boolean repeat;
    boolean shuffle;
    boolean autoPlay;
    final List<Track> tracks = new ArrayList<>();

    Playlist(String id,
             String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist a finished loader read. The context and flags are not needed by this file
     * format.
     */
    Playlist(PlaylistLoader loader,
             Context context,
             byte flags)
    {
        // Settings are copied, and the Track objects are shared with the loader's playlist, not
        // duplicated.
        this(loader.playlist.id, loader.playlist.name);
        copySettings(loader.playlist);
        this.tracks.addAll(loader.playlist.tracks);
    }

    private void
    copySettings(Playlist from)
    {
        this.position = from.position;
        this.repeat = from.repeat;
        this.shuffle = from.shuffle;
        this.autoPlay = from.autoPlay;
    }

    /**
     * Index of the track that plays this file, or -1.
     */
    int
    indexOf(String file)
    {
        for (int i = 0; i < this.tracks.size(); ++i)
        {
            // Compares with equals, so the first track with an equal file name wins when names
            // repeat.
            if (this.tracks.get(i).file.equals(file))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads and writes a playlist file. The manager aborts a load by setting state to ABORTED.
     */
    static final class PlaylistLoader
    {
        enum StoreState { PENDING, RUNNING, LOADED, SAVED, FAILED, ABORTED }

        /**
         * This is the first string in every file, and a different value makes load set FAILED
         * without throwing.
         */
        private static final String MAGIC = "playlist/1";

        volatile StoreState state = StoreState.PENDING;
        long savedTimeMillis;
        /**
         * Set by the saving constructor, or by load only after every field and track was read.
         */
        private Playlist playlist;

        PlaylistLoader()
        {
        }

        PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean
        isCancelled()
        {
            return this.state == StoreState.ABORTED;
        }

        void
        load(Context context,
             String filename) throws IOException
        {
            this.state = StoreState.RUNNING;

            // openFileInput throws FileNotFoundException, a kind of IOException, for a missing
            // file, and the catch below marks FAILED and rethrows it.
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename)))
            {
                if (!MAGIC.equals(in.readUTF()))
                {
                    this.state = StoreState.FAILED;
                    return;
                }

                // Fields are read in exactly the order save writes them, so a change to one method
                // must be made in the other.
                this.savedTimeMillis = in.readLong();

                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());

                loaded.position = in.readInt();
                loaded.repeat = in.readBoolean();
                loaded.shuffle = in.readBoolean();
                loaded.autoPlay = in.readBoolean();

                for (int count = in.readInt(); count > 0; --count)
                {
                    // A cancel seen here returns with state still ABORTED and the loader's
                    // playlist unchanged, so no partial list is published.
                    if (isCancelled())
                    {
                        return;
                    }

                    // Arguments are evaluated left to right, so the four strings map to file,
                    // title, description and trackType in written order.
                    loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }

                this.playlist = loaded;
                this.state = StoreState.LOADED;
            }
            catch (IOException e)
            {
                this.state = StoreState.FAILED;
                throw e;
            }
        }

        void
        save(Context context,
             String filename) throws IOException
        {
            this.state = StoreState.RUNNING;

            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
            {
                // The timestamp is taken once, then both written and kept, so loadPlaylist's age
                // check measures from this moment.
                this.savedTimeMillis = System.currentTimeMillis();

                out.writeUTF(MAGIC);
                out.writeLong(this.savedTimeMillis);
                out.writeUTF(this.playlist.id);
                out.writeUTF(this.playlist.name);
                out.writeInt(this.playlist.position);
                out.writeBoolean(this.playlist.repeat);
                out.writeBoolean(this.playlist.shuffle);
                out.writeBoolean(this.playlist.autoPlay);
                // The track count comes before the tracks, so load knows how many four-string
                // records follow.
                out.writeInt(this.playlist.tracks.size());

                for (Track track : this.playlist.tracks)
                {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.trackType);
                }

                // SAVED is set before the stream closes, and if closing throws, the catch turns
                // the state into FAILED.
                this.state = StoreState.SAVED;
            }
            catch (IOException e)
            {
                this.state = StoreState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays of files, titles, descriptions and types.
     */
    static final class PlaylistExpander
    {
        enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        /**
         * Written by cancel from another thread and read between tracks, hence volatile.
         */
        volatile ExpandState state = ExpandState.PENDING;
        int position;
        boolean repeat;
        boolean shuffle;
        boolean autoPlay;
        private final Playlist playlist;

        PlaylistExpander(String id,
                         String name)
        {
            this.playlist = new Playlist(id, name);
        }

        PlaylistExpander
        expand(String[] files,
               String[] titles,
               String[] descriptions,
               String[] trackTypes)
        {
            this.state = ExpandState.RUNNING;

            // The other three arrays must be at least as long as files, or indexing throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; ++i)
            {
                if (isCancelled())
                {
                    // Returns with the tracks added so far and state CANCELLED, because EXPANDED
                    // is set only after the full loop.
                    return this;
                }

                this.playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }

            this.state = ExpandState.EXPANDED;

            return this;
        }

        void
        cancel()
        {
            this.state = ExpandState.CANCELLED;
        }

        boolean
        isCancelled()
        {
            return this.state == ExpandState.CANCELLED;
        }

        Playlist
        toPlaylist()
        {
            // Applies the settings fields as they are at call time, so they must be assigned
            // before this. Every call returns the same Playlist object.
            this.playlist.position = this.position;
            this.playlist.repeat = this.repeat;
            this.playlist.shuffle = this.shuffle;
            this.playlist.autoPlay = this.autoPlay;

            return this.playlist;
        }
    }
}
