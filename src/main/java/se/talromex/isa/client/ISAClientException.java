package se.talromex.isa.client;

/**
 * Thrown for any exception during methods of ISAClient. The intended use
 * is to report errors or (server-supported) special conditions. The status
 * is set when the exception carries an HTTP status. If the
 * exception is created with just a java.lang.Exception, the cause will be
 * wrapped; you can get it by calling getCause. If the server has sent error
 * information, you get a message string to go about the response.
 */
public class ISAClientException extends Exception
{
   /**
    * Null unless the status constructor was used, so "no HTTP status" can be told apart from any
    * code.
    */
   Integer status;

   public ISAClientException(String message, int status)
   {
      super(message);
      this.status = status;
   }

   public ISAClientException(String message)
   {
      super(message);
   }

   /**
    * The status stays null. The original failure is available through getCause().
    */
   public ISAClientException(Exception cause)
   {
      super(cause);
   }
   
   public Integer getStatus()
   {
      return status;
   }
}
