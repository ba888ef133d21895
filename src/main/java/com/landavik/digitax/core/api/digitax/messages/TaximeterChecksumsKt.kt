package com.landavik.digitax.core.api.digitax.messages
