/*
 * An exception that carries a nested cause and a message that can be built from a MessageFormat
 * pattern. Every constructor chains into the three-argument one, which builds the message with
 * getMessageFromText and stores the cause. getCause returns that cause, and each printStackTrace
 * overload prints this trace followed by "Caused by: " and the cause's own trace.
 */
package com.garderen.portal.tools.cartool;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

public class WrapperException extends Exception {
    private Throwable nestedException;


    public WrapperException() {
        // The cast picks the Throwable constructor, since a bare null would be ambiguous with the
        // String one.
        this((Exception) null);
    }

    public WrapperException(Throwable nestedException) {
        this(null, null, nestedException);
    }

    public WrapperException(String s) {
        this(s, null);
    }

    public WrapperException ( String s, Throwable nestedException ) {
        this( s, null, nestedException );
    }

    public WrapperException ( String text, Object[] args, Throwable nestedException ) {
        super( getMessageFromText( text, args, nestedException ) );
  
        this.nestedException = nestedException;
        
    }

    /**
     * Args turn text into a pattern, so "File {0}" with {"a.txt"} gives "File a.txt". Only an
     * empty message falls back to the cause's toString, or to null without a cause; a null text
     * stays null.
     */
    static String getMessageFromText( String text, Object[] args, Throwable nestedException ) {
         String message = text;

        if ( args != null ) {
            MessageFormat form = new MessageFormat( text );
            message = form.format( args );
        }
        
        if ("".equals(message)) {
         message = nestedException == null? null : nestedException.toString();
        }
        
        return message;
    }


    public Throwable getCause() {
        return nestedException;
     }

    public void printStackTrace() {
        printStackTrace( System.err );
    }

    public void printStackTrace( PrintStream w ) {
        super.printStackTrace( w );
        if ( nestedException != null ) {
            w.print( "Caused by: " );
            nestedException.printStackTrace( w );
        }
    }

    public void printStackTrace( PrintWriter w ) {
        super.printStackTrace( w );
        if ( nestedException != null ) {
            w.print( "Caused by: " );
            nestedException.printStackTrace( w );
        }
    }
}
