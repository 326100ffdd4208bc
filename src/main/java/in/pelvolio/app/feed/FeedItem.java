/*
 * Holds one feed event and converts it to and from the "type::time::label" string that FeedAdapter
 * receives, with parse and toString using the same field order.
 */
package in.pelvolio.app.feed;

public class FeedItem {
    private String type;
    private String label;
    private String time;

    public String getTime() {
        return time;
    }

    public void parse(String feed){
        // "idling::10:30::Truck 7" splits into three parts; a string with fewer parts throws
        // ArrayIndexOutOfBoundsException below.
        String[] feedArray=feed.split("::");

        setType(feedArray[0]);
        setTime(feedArray[1]);
        setLabel(feedArray[2]);
    }
    public String getLabel() {
        return label;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type+"::"+time+"::"+label;
    }
}
