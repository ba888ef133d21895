/*
 * Holds one speed reading and the speed limit found for its position.
 */
package se.telvonor.driverapp;

class ISAResult {
    float speed;
    float allowed_speed;
}
