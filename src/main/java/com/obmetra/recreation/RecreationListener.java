package com.obmetra.recreation;

/**
 * Handed to the PayPal route by the upgrade screens; the registration server that would report
 * to it is not part of this project.
 */
public interface RecreationListener {
}
