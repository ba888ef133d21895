/*
 * A status query with no fields, built from the codes AS and AR.
 */
package com.landavik.digitax.core.api.digitax.requests

import com.landavik.digitax.core.api.digitax.client.Request

class NorwayGetStatus() : Request("AS", "AR")
