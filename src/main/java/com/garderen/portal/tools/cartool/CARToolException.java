package com.garderen.portal.tools.cartool;

/**
 * General exception thrown by any trouble with the CARTool.  Used broadly by
 * all of the subclasses.  It can wrap a nested exception.
 */
public class CARToolException extends WrapperException
{
  public CARToolException(String message)
  {
    super(message);
  }

  /**
   * Wraps checked library exceptions, so every step throws only CARToolException.
   */
  public CARToolException(Throwable nestedException)
  {
    super(nestedException);
  }

  /**
   * Used where a caught exception needs a message naming the failing property.
   */
  public CARToolException(String message, Throwable nestedException)
  {
    super(message, null, nestedException);
  }
}
