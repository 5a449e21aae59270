// Stand-in for the legacy AdMob SDK's AdRequest, which no registry serves: a request for one ad,
// with no targeting.
package com.google.ads;

public class AdRequest
{
}
