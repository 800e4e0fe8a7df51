package com.peldanor.sponic.ui.components
