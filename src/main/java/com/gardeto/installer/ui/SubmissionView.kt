/*
 * Shows the submission progress screen, with one card per garage and one row per circuit, all
 * driven by the view model's submitStatusLCE LiveData. SubmissionView observes that state and
 * wraps a Scaffold with pull-to-refresh, and the refresh action calls getSubmissionStatus. Each
 * card draws GarageCellView, followed by one SubmissionNodeCellView for each circuit in
 * garage.nodes. Both cell views show a name, an optional status badge whose text and colour come
 * from the status's message() and messageBg() resources, and an optional percentage on the right.
 * A preview builds mocked garages, circuits and a view model with MockK so the screen renders
 * without live data.
 */
package com.gardeto.installer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController

import com.gardeto.installer.CloudStatus
import com.gardeto.installer.InstallerViewModel
import com.gardeto.installer.R
import com.gardeto.installer.network.data.Circuit
import com.gardeto.installer.network.data.Garage
import com.gardeto.installer.network.data.LCE
import com.gardeto.installer.network.data.Submission
import com.gardeto.installer.network.data.SubmissionProgressStatus
import com.gardeto.installer.ui.subviews.GardetoTopBar

import io.mockk.every
import io.mockk.mockk

const val SUBMISSION_ROUTE = "SubmissionRoute"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubmissionView(viewModel: InstallerViewModel, navController: NavHostController, modifier: Modifier = Modifier) {
    val loadingState = rememberPullToRefreshState()

    // observeAsState yields null until the LiveData holds a value, so this can be null on the
    // first compositions.
    val submissionLCE = viewModel.submitStatusLCE.observeAsState().value

    // When no LCE has arrived yet, apply is skipped and nothing is drawn; inside the block,
    // loading and content refer to the LCE's own fields.
    submissionLCE?.apply {
        // The refresh state comes from the observed loading flag, not a local one, so the spinner
        // stops only once submitStatusLCE emits a value with loading false.
        Scaffold(modifier = modifier.pullToRefresh(
                isRefreshing = loading,
                state = loadingState,
                onRefresh = { viewModel.getSubmissionStatus() }),
            topBar = {
                GardetoTopBar(stringResource(id = R.string.progress),
                    viewModel,
                    navController)
            }) { innerPadding ->
            Column(modifier = Modifier
                .padding(innerPadding)
                .background(colorResource(id = R.color.gray_80))
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
                Arrangement.Top,
                Alignment.Start,
            ) {
                // A null content or a null garages list gives an empty scrolling column with no
                // cards and no error text.
                content?.garages?.forEach { garage ->
                    Column(modifier = Modifier
                        .padding(top = 16.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(colorResource(id = R.color.background_card))
                        .padding(16.dp)) {
                        GarageCellView(garage)
                        // A garage with null nodes still gets its card, but it holds only the
                        // header row.
                        garage.nodes?.forEach { circuit ->
                            SubmissionNodeCellView(circuit = circuit)
                        }
                    }
                }
            }
            // The indicator is placed after the Column in the same content lambda, so it draws on
            // top of the list; innerPadding keeps it below the top bar, and fillMaxWidth plus
            // wrapContentWidth centre it horizontally.
            PullToRefreshDefaults.Indicator(loadingState, loading, Modifier.padding(innerPadding).fillMaxWidth().wrapContentWidth())
        }
    }


}

@Composable
private fun GarageCellView(garage: Garage) {
    Row {
        Column {
            Text(text = garage.name)
            garage.status?.let { status ->
                Text(text = stringResource(id = status.message()),
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(colorResource(id = status.messageBg()))
                        .padding(horizontal = 4.dp))

            }
        }
        // The weighted Spacer takes all leftover width and pushes the percentage text to the row's
        // right edge.
        Spacer(modifier = Modifier.weight(1f))

        // The integer progress is passed as the format argument of progress_percentage, so 80 is
        // shown through that string's pattern.
        garage.progress?.let { progress ->
            Text(text = stringResource(R.string.progress_percentage, progress))
        }
    }
}

@Composable
private fun SubmissionNodeCellView(circuit: Circuit) {
    Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Because size comes before padding, the 16dp end gap is taken out of the 32dp box, which
        // leaves the painter a 16dp by 32dp area; the chevron below sets padding first, so its gap
        // sits outside its 20dp size.
        Icon(
            painter = painterResource(id = circuit.type.icon()),
            modifier = Modifier
                .size(32.dp)
                .padding(end = 16.dp),
            contentDescription = circuit.type.name,
        )
        Column {
            Text(text = circuit.shownName())
            circuit.status?.let { status ->
                Text(text = stringResource(id = status.message()),
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(colorResource(id = status.messageBg()))
                        .padding(horizontal = 4.dp))
            }
        }
        Spacer(modifier = Modifier.weight(1f))

        circuit.progress?.let { progress ->
            Text(text = stringResource(R.string.progress_percentage, progress))
        }
        Icon(
            painter = painterResource(id = R.drawable.ic_chevron),
            modifier = Modifier
                .padding(start = 16.dp)
                .size(20.dp),
            contentDescription = stringResource(id = R.string.select),
        )
    }
}

@Preview
@Composable
private fun PreviewSubmissionView() {
    val garages = mutableListOf<Garage>()

    // Three buckets, one for each preview garage, into which the mocked circuits are dealt in
    // turn.
    val nodes = mutableListOf<MutableList<Circuit>>()
    repeat(3) {
        nodes.add(mutableListOf())
    }

    // Each circuit type gets one mock, and its status cycles through SubmissionProgressStatus;
    // with five types, for example, buckets 0, 1 and 2 receive indices 0 and 3, then 1 and 4, then
    // 2.
    for (i in Circuit.CircuitType.entries.indices) {
        val type = Circuit.CircuitType.entries[i % Circuit.CircuitType.entries.size]
        // Relaxed mocks return default values for any member that is not stubbed, so the views can
        // read other fields without failing.
        val node = mockk<Circuit>(relaxed = true).apply {
            // this@apply is needed because the local val type would otherwise shadow the mock's
            // own type property inside the stub.
            every { this@apply.type } returns type
            every { shownName() } returns type.name
            every { progress } returns 80
            val status = SubmissionProgressStatus.entries[i % SubmissionProgressStatus.entries.size]
            every { this@apply.status } returns status
        }
        nodes[i % nodes.size].add(node)
    }

    // Garage index picks both its status and its bucket; since nodes has three buckets, garage i
    // gets bucket i.
    repeat(3) { index ->
        val garage = mockk<Garage>(relaxed = true).apply {
            val status = SubmissionProgressStatus.entries[index % SubmissionProgressStatus.entries
                .size]
            every { name } returns "Garage $index"
            every { this@apply.status } returns status
            every { this@apply.nodes } returns nodes[index % nodes.size]
            every { progress } returns 50
        }
        garages.add(garage)
    }
    val submission = mockk<Submission>(relaxed = true).apply {
        every { this@apply.garages } returns garages
    }
    val viewModel = mockk<InstallerViewModel>(relaxed = true).apply {
        every { saveSelectedInstallToCloud() } returns Unit
        // loading is false here, so the preview shows the list with no refresh spinner.
        every { submitStatusLCE } returns MutableLiveData(LCE(loading = false, content = submission))
        every { cloudStatus } returns MutableLiveData(CloudStatus.SyncedCloud)
    }
    MaterialTheme {
        SubmissionView(viewModel, rememberNavController())
    }

}
