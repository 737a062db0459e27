package org.apache.spark

/**
 * A case object is a single shared instance, so this state compares by identity.
 */
case object New extends HostState
