/*
 * Holds one list entry: its name, an optional display name and subtitle, an icon, a path, a size,
 * a tag, a selection flag and a growable array of images. The constructors shown all funnel into
 * the three-argument one, which replaces newlines in the name with spaces and sets the media type
 * from the file extension. fitText builds the visible label from the display name, or else from
 * the name cut at its first dot, and shortens it with "..." to fit a pixel width. Static helpers
 * pick fonts by device type and screen class.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ListItem {
    public String name;
    public String displayName;
    public String subtitle;
    public Image icon;
    public String path;
    public Image thumbnail;
    public Image[] images = new Image[1]; 

    public Object tag;
    public boolean selected;
    private boolean trimAtDot = true;
    public int mediaType = 0;
    public long size = 0;
    private boolean ellipsize = true;

    /**
     * Device types 2 and 17 get the platform default font; all others use the list canvas's small
     * plain font.
     */
    public static Font getTextFont()
    {
        if (CogSyncService.getDeviceType() == 2 || CogSyncService.getDeviceType() == 17)
        {
            return Font.getDefaultFont();
        }
        else
        {
            return PagedListCanvas.smallPlainFont;
        }
    }

    /**
     * The first matching test wins: device types 1, 2, 10 and 17 or screen class 0 give the small
     * plain font, type 5 the plain font, and anything else bold. So a type 5 device with screen
     * class 0 still gets the small font.
     */
    public static Font getListFont()
    {
        if (CogSyncService.getDeviceType() == 2 
         || CogSyncService.getDeviceType() == 10 
         || CogSyncService.getDeviceType() == 1 
         || CogSyncService.getScreenClass() == 0 
         || CogSyncService.getDeviceType() == 17 )
        {
            return PagedListCanvas.smallPlainFont;
        }
        else if (CogSyncService.getDeviceType() == 5)
        {
            return PagedListCanvas.plainFont;
        }
        else
        {
            return PagedListCanvas.boldFont;
        }

    }

    // 0 = image, 1 = video, 2 = other file
    public static int detectMediaType(String name)
    {
        // The match ignores case, so "PHOTO.JPG" yields 0 and "clip.MP4" yields 1; a name with
        // none of these endings yields 2.
        if (name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg"))
        {
            return 0;
        }
        else if (name.toLowerCase().endsWith(".3gp") || name.toLowerCase().endsWith(".mp4"))
        {
            return 1;
        }
        else
        {
            return 2;
        }
    }

    /**
     * The icon field and the thumbnail field both take the icon argument, while the thumbnail
     * argument becomes images[0]. The media type is detected from the name as passed in, before
     * its newlines are replaced.
     */
    public ListItem(String name, Image icon, Image thumbnail)
    {
        this.name = name.replace('\n', ' ');
        this.icon = icon;
        this.thumbnail = icon;
        this.images[0] = thumbnail;
        this.mediaType = detectMediaType(name);
        this.displayName = null;
        this.subtitle = null;
        
    }

    public ListItem(String name)
    {
        this(name, null, null);
    }

    public ListItem(Image icon, String name, String subtitle)
    {
        this(name, icon, null);
        this.subtitle = subtitle;
    }

    public ListItem(String name, String path)
    {
        this(name, null, null);
        this.path = path;
    }

    public ListItem(String name, String path, long aSize)
    {
        this(name, null, null);
        this.path = path;
        this.size = aSize;
    }

    /**
     * With aElement 0, names are compared ignoring case, returning 1 when this name sorts before
     * the other and -1 otherwise, equal names included. Any other aElement compares sizes,
     * returning 1 only when this size is strictly larger. Zero is never returned.
     */
    public final int compareByField(final ListItem aValue, final int aElement)
    {
        if (aElement == 0)
        {

            return this.name.toLowerCase().compareTo(aValue.getName().toLowerCase()) < 0 ? 1 : -1;

        }
        else
        {

            return (this.size > aValue.getSize()) ? 1 : -1;
        }

    }

    public int getMediaType()
    {
        return mediaType;
    }

    /**
     * An index outside the array is caught, so the caller gets null instead of an exception.
     */
    public Image getImage(int i)
    {
        try
        {
            return images[i];
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public Image getIcon()
    {
        return icon;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setFirstImage(Image image)
    {
        this.images[0] = image;
    }
    
    /**
     * Each call grows the array by one slot and copies the old entries, so images[0] is kept and
     * the new image lands at the last index.
     */
    public void addImage(Image image)
    {
        Image[] tmp = images;
        images = new Image[tmp.length+1];
        System.arraycopy(tmp, 0, images, 0, tmp.length);
        tmp = null;
        images[images.length-1] = image;
    }

    public int getImageCount()
    {
        return images == null ? 0: images.length;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setIcon(Image icon)
    {
        this.icon = icon;
        // Keeps thumbnail in step with icon, as the constructor does.
        this.thumbnail = icon;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public void setDisplayName(String displayName)
    {
        // A display name equal to the name is ignored and the field keeps its previous value;
        // while it is null, fitText builds the label from the name.
        if (displayName.compareTo(name) != 0)
        {
            this.displayName = displayName;
        }
    }

    public void setTrimAtDot(boolean trimAtDot)
    {
        this.trimAtDot = trimAtDot;
    }

    public void setEllipsize(boolean ellipsize)
    {
        this.ellipsize = ellipsize;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String fitText(Font f, int width)
    {
        String text  = null;
        int startIndex = 0;
        if (this.displayName != null)
        {
            text = this.displayName;
            // startIndex always tracks the length of text, so the ellipsis loop below can drop one
            // character per pass.
            startIndex = text.length();
        }
        else
        {
            if (this.trimAtDot)
            {
                // With trimming on, the label stops before the first dot, so "photo.jpg" shows as
                // "photo"; a name without a dot is kept whole.
                startIndex = name.indexOf(".");
            }
            else
            {
                startIndex = -1;
            }

            if (startIndex == -1)
            {
                startIndex = name.length();
            }
            text = name.substring(0, startIndex);
        }
        // Only when the text is too wide and ellipsizing is on, characters are dropped from the
        // end until the text fits the width minus the width of "...", and then "..." is appended.
        if (f.stringWidth(text) > width && this.ellipsize)
        {

            int widthToFit = width - f.stringWidth("...");
            while (f.stringWidth(text) > widthToFit)
            {
                --startIndex;
                text = text.substring(0, startIndex);
            }
            text = text + "...";
        }
        return text;
    }

    public Object getTag()
    {
        return this.tag;
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    public Image getThumbnail()
    {
        return thumbnail;
    }

    public String getPath()
    {
        return path;
    }

    public long getSize()
    {
        return this.size;
    }

}
