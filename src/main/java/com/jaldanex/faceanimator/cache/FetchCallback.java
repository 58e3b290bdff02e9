/*
 * Package-private class implementing g.g_2 and adding no members.
 */
package com.jaldanex.faceanimator.cache;

class FetchCallback implements g.g_2 {
}
