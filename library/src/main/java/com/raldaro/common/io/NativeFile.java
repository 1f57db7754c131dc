package com.raldaro.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;

/**
 * A File with the POSIX details java.io.File leaves out: the permission mode, the owner, symbolic
 * links and the free space of the file system. A symbolic link is created by giving the link text
 * to {@link #setSymlink} before {@link #createNewFile}.
 */
public class NativeFile extends File
{
    private static final long serialVersionUID = -2318095577263472908L;

    private static final boolean ENABLED =
        FileSystems.getDefault().supportedFileAttributeViews().contains("unix");

    /** Link text for createNewFile, or null to create a plain file. */
    private String mSymlink     = null;
    /** The mode given to setPermissions, or -1 to read it from disk. */
    private int    mPermissions = -1;

    public NativeFile(final File file)
    {
        super(file.getPath());
    }

    public NativeFile(final File parent, final String child)
    {
        super(parent, child);
    }

    /**
     * True when the file system has POSIX modes, owners and symbolic links.
     */
    public static boolean isEnabled()
    {
        return ENABLED;
    }

    /**
     * Gets the permission mode (0 to 07777, with the setuid, setgid and sticky bits) of the
     * file, or of the target of a link.
     *
     * @throws IOException if the file does not exist
     */
    public int getPermissions() throws IOException
    {
        if (mPermissions != -1)
        {
            return mPermissions;
        }
        return ((Integer) Files.getAttribute(toPath(), "unix:mode")).intValue() & 07777;
    }

    public void setPermissions(final int mode) throws IOException
    {
        Files.setAttribute(toPath(), "unix:mode", Integer.valueOf(mode));
        mPermissions = mode;
    }

    /**
     * Gets the type and mode as <code>ls -l</code> shows them, e.g. "drwxr-xr-x". A link is
     * described itself, not its target.
     */
    public String getPermissionsAsText() throws IOException
    {
        final int mode = ((Integer) Files.getAttribute(toPath(), "unix:mode", LinkOption.NOFOLLOW_LINKS)).intValue();
        final StringBuffer text = new StringBuffer(10);
        final PosixFileAttributes attrs = readAttributes();

        text.append(attrs.isSymbolicLink() ? 'l' : attrs.isDirectory() ? 'd' : attrs.isOther() ? '?' : '-');
        // one triplet each for owner, group and other; the special bit of each class
        // (setuid, setgid, sticky) shows in place of its execute bit
        for (int shift = 6; shift >= 0; shift -= 3)
        {
            final boolean special = (mode & (01000 << (shift / 3))) != 0;
            final boolean execute = (mode & (01 << shift)) != 0;
            final char specialChar = shift == 0 ? 't' : 's';

            text.append((mode & (04 << shift)) != 0 ? 'r' : '-');
            text.append((mode & (02 << shift)) != 0 ? 'w' : '-');
            text.append(special ? (execute ? specialChar : Character.toUpperCase(specialChar))
                                : (execute ? 'x' : '-'));
        }
        return text.toString();
    }

    /**
     * Gets the owner and group as "owner:group". A link is described itself, not its target.
     */
    public String getOwnership() throws IOException
    {
        final PosixFileAttributes attrs = readAttributes();
        return attrs.owner().getName() + ":" + attrs.group().getName();
    }

    public boolean isSymlink()
    {
        return Files.isSymbolicLink(toPath());
    }

    /**
     * Sets the text of the link that {@link #createNewFile} creates in place of a plain file.
     */
    public void setSymlink(final String target)
    {
        mSymlink = target;
    }

    /**
     * Gets the text of the link as it was written, which may be a relative path.
     */
    public String getSymlink() throws IOException
    {
        return Files.readSymbolicLink(toPath()).toString();
    }

    /**
     * Creates the file, or the link when {@link #setSymlink} was called.
     *
     * @return false if something already exists under this name
     */
    public boolean createNewFile() throws IOException
    {
        if (mSymlink == null)
        {
            return super.createNewFile();
        }
        try
        {
            Files.createSymbolicLink(toPath(), Paths.get(mSymlink));
        }
        catch (final FileAlreadyExistsException e)
        {
            return false;
        }
        return true;
    }

    /**
     * True when anything stands under this name, including a link whose target is missing.
     */
    public boolean exists()
    {
        return Files.exists(toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Gets the bytes available to this program on the file system that holds the file.
     *
     * @throws IOException if the file does not exist
     */
    public long getAvailableBytes() throws IOException
    {
        return Files.getFileStore(toPath()).getUsableSpace();
    }

    private PosixFileAttributes readAttributes() throws IOException
    {
        return Files.readAttributes(toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    }
}
