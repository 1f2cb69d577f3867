/*
 * Static helpers that join strings and numbers into one string, append a view's or a parser
 * position's text to a caller's builder, and turn a binder reply into an object. None of the
 * helpers keep state. The methods that take a builder change it and then read it back.
 */
package app.util;

import android.os.Parcel;
import android.os.RemoteException;

import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shared helpers for building strings and reading binder replies.
 */
public class StringHelper {

    public static String concatStrings(final String s1, final String s2) {
        return s1 + s2;
    }
    public static String concatStrings3(final String s1, final String s2, final String s3) {
        return s1 + s2 + s3;
    }
    /**
     * cap only sets the builder's starting capacity, so the result is the same for any
     * non-negative value; a negative one makes the StringBuilder constructor throw.
     */
    public static String concatThree(final int cap, final String s1, final String s2, final String s3) {
        return new StringBuilder(cap).append(s1).append(s2).append(s3).toString();
    }
    public static String concatWithInt(final int cap, final String s, final int n) {
        return new StringBuilder(cap).append(s).append(n).toString();
    }
    public static String concatWithInts(final int cap, final String s1, final int n1,
                                  final String s2, final int n2) {
        return new StringBuilder(cap).append(s1).append(n1).append(s2).append(n2).toString();
    }
    /**
     * Appends to the caller's builder, so any text already in it is part of the returned string,
     * and the builder keeps the appended view text afterwards.
     */
    public static String appendViewText(final RecyclerView view, final StringBuilder sb) {
        sb.append(view.toString());
        return sb.toString();
    }
    /**
     * Hands msg and t to d.c.b.a.a.w.a.k2 first; the returned RemoteException carries neither the
     * message nor the cause.
     */
    public static RemoteException wrapRemoteException(final String msg, final Throwable t) {
        d.c.b.a.a.w.a.k2(msg, t);
        return new RemoteException();
    }

    public static int sumLength(final String a, final int b) {

        // String.valueOf turns a null a into "null", so sumLength(null, 3) gives 4 + 3 = 7 rather
        // than throwing.
        return String.valueOf(a).length() + b;

    }

    /**
     * Returns the builder itself, not a string, so callers can keep appending.
     */
    public static StringBuilder buildFourStrings(final int len, final String a, final String b,
                                           final String c, final String d) {
        return new StringBuilder(len).append(a).append(b).append(c).append(d);
    }

    public static String concatTwo(final int cap, final String s1, final String s2) {
        return new StringBuilder(cap).append(s1).append(s2).toString();
    }
    public static String appendPositionDescription(final XmlPullParser parser, final StringBuilder sb, final String msg) {

        sb.append(parser.getPositionDescription());
        sb.append(msg);
        return sb.toString();

    }
    public static StringBuilder newStringBuilder(final String s) { return new StringBuilder().append(s); }
    /**
     * The reply is recycled after its binder is read, so the caller must not read from or recycle
     * that Parcel again.
     */
    public static d.c.b.a.c.a readBinderService(final Parcel reply) {
        final d.c.b.a.c.a obj = d.c.b.a.c.a.a_2.G0(reply.readStrongBinder());
        reply.recycle();
        return obj;
    }
}
