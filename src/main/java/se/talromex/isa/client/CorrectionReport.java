package se.talromex.isa.client;

/**
 * A correction report sent from a client / road user to the server. It is
 * up to each implementation to decide how data are represented, but some examples
 * are given in this class. Hence this class is just a suggested way to represent
 * the data, while the implementation has the definate definition of how data is
 * represented.
 */
public class CorrectionReport
{
   /** Identifier of segment that has wrong speedlimit. */
   public int segmentId = -1;

   /** Description of the problem. */
   public String message;

   /** Speedlimit that is indicated wrong. */
   public Integer displayedSpeedLimit;

   /** Actual speedlimit according to road user. */
   public Integer correctSpeedLimit;

   /** Current position. */
   public Double latitude;
   
   /** Current position. */
   public Double longitude;

   /** Accuracy of position. */
   public Float accuracy;
   
   /** Bearing at current position. */
   public Float bearing;
   
   /** Name of street. This is some context information that helps to identify
    *  the segment.
    */
   public String streetName;
   
   /** Version of map data (segment data) used by the client. */
   public Integer dataVersion;
   /** Optional name of the user to report correction. */
   public String userName;
}
