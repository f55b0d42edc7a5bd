package com.parablu.pcbd.domain;

/**
 * A folder left out of the cloud operations; the jobs hand the services an empty list of them.
 */
public class BlocklistedFolders {
}
